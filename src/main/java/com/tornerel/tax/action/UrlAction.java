/*
 * Launches the action's "url" parameter. URLs containing "deeplink" are started as Android
 * intents. An intent: URI is first stripped of its explicit component, selector and URI-grant
 * flags, and marked browsable. Every other URL opens in the host's browser controller.
 */
package com.tornerel.tax.action;

import android.content.Intent;
import android.net.Uri;

import com.tornerel.tax.log.LogUtil;
import com.tornerel.tax.util.intent.IntentLauncher;

import java.util.Map;

public class UrlAction extends AbstractAction {
    public UrlAction(Map<String, String> params, ActionParams actionParams) {
        super(params, actionParams);
    }

    @Override
    public void open() {
        String url = getParam("url");
        // Without a url the host is told the OPEN action failed, and nothing is launched.
        if (url == null) {
            host.onActionFailed(ActionCommand.Type.OPEN, "Url can not be null.");
            return;
        }
        if (url.contains("deeplink")) {
            Uri uri = Uri.parse(url);
            try {
                if ("intent".equalsIgnoreCase(uri.getScheme())) {
                    Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With component and selector cleared, the intent resolves by its action, data
                    // and categories; the mask below removes all four URI-permission grant flags.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(intent.getFlags()
                            & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                    IntentLauncher.launchIntent(host.getContext(), intent);
                } else {
                    IntentLauncher.launchUri(host.getContext(), uri);
                }
            } catch (Exception e) {
                // Parse or launch failures are only logged; the host gets no failure callback
                // here, unlike the null-url case.
                LogUtil.e("tornerel", e.getMessage(), e);
            }
        } else {
            host.getBrowserController().openUrl(url);
        }
    }

    @Override
    public boolean accepts(ActionParams.ActionParamsItem item) {
        return true;
    }
}
