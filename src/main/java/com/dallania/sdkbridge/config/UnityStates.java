/*
 * Persists two privacy-consent flags and a string map of states to a file named unity_state in the
 * current activity's files directory. SaveStates serializes the flags and the map to JSON, passes
 * it through CreptUtil.getEnc and writes it. getStates reads the file, passes it through getDec
 * and rebuilds an instance, and any parse failure gives a fresh default instance.
 */
package com.dallania.sdkbridge.config;

import com.dallania.sdkbridge.util.CreptUtil;
import com.dallania.sdkbridge.util.FileUtil;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UnityStates {
    /**
     * Computed when the class is first loaded, so UnityPlayer.currentActivity must already be set
     * by then.
     */
    private static String _path = UnityPlayer.currentActivity.getFilesDir().toString() + "/unity_state";

    public boolean NeedAgreePrivatePolicy;

    public boolean HasAgreePrivatePolicy;

    public Map<String, String> States = new HashMap<String, String>();

    public static UnityStates getStates() {
        try {
            String textInFile=FileUtil.readFromFile(_path);
            // When FileUtil.readFromFile returns null, a default instance is returned with both
            // flags false and no states.
            if(textInFile!=null){
                CreptUtil creptUtil=new CreptUtil();
                textInFile=creptUtil.getDec(textInFile);
                UnityStates states=new UnityStates();
                JSONObject obj=new JSONObject(textInFile);
                states.NeedAgreePrivatePolicy=obj.getBoolean("NeedAgreePrivatePolicy");
                states.HasAgreePrivatePolicy=obj.getBoolean("HasAgreePrivatePolicy");
                // A missing key throws JSONException and discards everything read so far.
                JSONObject statesJsonObj=obj.getJSONObject("States");
                Iterator<String> statesIterator=statesJsonObj.keys();
                while(statesIterator.hasNext()){
                    String key=statesIterator.next();
                    states.States.put(key,statesJsonObj.getString(key));
                }
                return states;
            }else
            {
                return new UnityStates();
            }
        } catch (JSONException e){
            return new UnityStates();
        }
    }

    /**
     * Keeps both flags, empties the map and writes the result at once.
     */
    public void ClearStates(){
        States.clear();
        SaveStates();
    }

    public void SaveStates(){
        String jsonInfo=null;
        try {
            JSONObject jsonRoot=new JSONObject();
            jsonRoot.put("NeedAgreePrivatePolicy",NeedAgreePrivatePolicy);
            jsonRoot.put("HasAgreePrivatePolicy",HasAgreePrivatePolicy);
            JSONObject statesJsonObj=new JSONObject();
            for (String s: States.keySet()) {
                statesJsonObj.put(s,States.get(s));
            }
            jsonRoot.put("States",statesJsonObj);
            jsonInfo=jsonRoot.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If building the JSON failed, the file is left unchanged.
        if (jsonInfo!=null){
            CreptUtil creptUtil=new CreptUtil();
            String info=creptUtil.getEnc(jsonInfo);
            FileUtil.writeToFile(info,_path);
        }
    }
}
