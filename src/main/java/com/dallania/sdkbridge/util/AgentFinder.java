/*
 * Finds agent implementations at runtime instead of wiring them in code. It lists every class in
 * the app's dex whose name contains packageName, loads each one, and keeps those assignable to the
 * requested AndroidAgent type. getAgent returns the first match and getAgents returns all of them.
 * createAgent calls onCreate on each agent before it is returned. Classes that fail to load or
 * instantiate are printed and skipped. The scan reads the code path of
 * UnityPlayer.currentActivity, so that activity must already exist.
 */
package com.dallania.sdkbridge.util;

import android.util.Log;

import com.dallania.sdkbridge.AndroidAgent;
import com.unity3d.player.UnityPlayer;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class AgentFinder {
    /**
     * Matching is by substring, so any class name that contains this text anywhere qualifies,
     * including names in deeper or similarly named packages.
     */
    public static String packageName = "com.renvitix.sdk.agent";

    /**
     * Class.newInstance needs an accessible no-argument constructor. Abstract classes in the
     * scanned package throw InstantiationException, which the callers catch and skip.
     */
    private static <T extends AndroidAgent> T createAgent(Class clazz) throws InstantiationException, IllegalAccessException {
        Log.i("Unity", "createAgent: " + clazz.getName());
        T agent = (T) clazz.newInstance();
        agent.onCreate();
        return agent;
    }

    /**
     * "First" follows the dex enumeration order. Returns null when nothing matches or every match
     * fails to instantiate.
     */
    public static <T extends AndroidAgent> T getAgent(Class<T> clazz) {
        for (String name : getAllClassNames(packageName)) {
            try {
                Class c = Class.forName(name);
                // isAssignableFrom is also true for clazz itself, so the requested type is
                // instantiated if it sits in the package and is concrete.
                if (clazz.isAssignableFrom(c)) {
                    try {
                        return createAgent(c);
                    } catch (InstantiationException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            } catch (ClassNotFoundException|NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static <T extends AndroidAgent> ArrayList<T> getAgents(Class<T> clazz) {
        ArrayList<T> agents = new ArrayList<>();
        for (String name : getAllClassNames(packageName)) {
            try {
                Class c = Class.forName(name);
                if (clazz.isAssignableFrom(c)) {
                    try {
                        // Each match becomes a new, separately created instance; calling this
                        // twice creates and onCreates fresh agents each time.
                        agents.add(createAgent(c));
                    } catch (InstantiationException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            } catch (ClassNotFoundException|NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }
        return agents;
    }

    /**
     * 获取项目下所有的类名
     */
    public static List<String> getAllClassNames(String packageName) {
        List<String> classNameList = new ArrayList<>();
        try {
            // getPackageCodePath is the APK path, so the entries are the class names compiled into
            // the app, written in dotted form with their package.
            DexFile df = new DexFile(UnityPlayer.currentActivity.getPackageCodePath());//通过DexFile查找当前的APK中可执行文件
            Enumeration<String> enumeration = df.entries();//获取df中的元素  这里包含了所有可执行的类名 该类名包含了包名+类名的方式
            while (enumeration.hasMoreElements()) {//遍历
                String className = enumeration.nextElement();
                if (className.contains(packageName)) {//在当前所有可执行的类里面查找包含有该包名的所有类
                    classNameList.add(className);
                }
            }
            df.close();
        } catch (IOException e) {
            // If the DexFile cannot be opened, this returns an empty list, and the callers then
            // find no agents.
            e.printStackTrace();
        }
        return classNameList;
    }

    /**
     * Walks a directory tree recursively and turns each file path below a "\classes" folder into a
     * dotted class name.
     */
    private static List<String> getAllClassNamesByPath(String path) {
        List<String> classNames = new ArrayList<>();
        //通过传入的路径创建文件对象
        File file = new File(path);
        //通过该文件对象获取该文件下的所有文件
        File[] files = file.listFiles();
        Log.i("Unity", "getAllClassNamesByPath: " + path + " "   + files);
        if (files != null) {
            for (File f : files) {//遍历
                if (f.isDirectory()) {//判断该文件是否还是目录，如果是目录的话需要递归遍历
                    classNames.addAll(getAllClassNamesByPath(f.getPath()));
                } else {//表示是文件就直接截取并添加到集合中
                    String className = f.getPath();
                    int firstIndex = className.indexOf("\\classes");
                    int lastIndex = className.lastIndexOf(".");
                    // indexOf finds "\classes", and the +9 skips that 8-character text plus the
                    // following separator. Example: "C:\out\classes\com\a\B.class" becomes
                    // "com\a\B" and then "com.a.B". The path must use backslash separators.
                    className = className.substring(firstIndex + 9, lastIndex).replace("\\", ".");
                    classNames.add(className);
                }
            }
        }
        return classNames;
    }
}
