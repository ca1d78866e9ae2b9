/*
 * Stand-in for the HTTP-DNS client, which no registry here serves. It resolves host names with
 * the system resolver and, once the immutable cache is enabled, keeps up to maxCacheSize hosts.
 * The account settings, schema, port, IPv6 and ISP switches are accepted and change nothing.
 */
package com.alibaba.pdns;

import android.content.Context;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.LinkedHashMap;
import java.util.Map;

public class DNSResolver {
    private static DNSResolver instance;
    private static boolean immutableCache = false;
    private int maxCacheSize = 0;
    private final Map<String, String> cache = new LinkedHashMap<String, String>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > maxCacheSize;
        }
    };

    public static synchronized DNSResolver getInstance() {
        if (instance == null) {
            instance = new DNSResolver();
        }
        return instance;
    }

    public static void Init(Context context, String accountId, String accessKeyId, String accessKeySecret) {
        getInstance();
    }

    public static void setEnableIPv6(boolean enable) {
    }

    public static void setEnableShort(boolean enable) {
    }

    public static void setSchemaType(String schemaType) {
    }

    public static void setSpeedPort(int port) {
    }

    public static void setIspEnable(boolean enable) {
    }

    public static void setImmutableCacheEnable(boolean enable) {
        immutableCache = enable;
    }

    public void setMaxCacheSize(int size) {
        maxCacheSize = size;
    }

    public void preLoadDomains(String type, String[] domains) {
        for (String domain : domains) {
            getIPV4ByHost(domain);
        }
    }

    /**
     * The first IPv4 address of the host, or null when it doesn't resolve.
     */
    public synchronized String getIPV4ByHost(String host) {
        String ip = cache.get(host);
        if (ip != null) {
            return ip;
        }
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    ip = address.getHostAddress();
                    break;
                }
            }
        } catch (Exception e) {
            return null;
        }
        if (ip != null && immutableCache) {
            cache.put(host, ip);
        }
        return ip;
    }
}
