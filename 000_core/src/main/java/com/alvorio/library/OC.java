package com.alvorio.library;

import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvHttpImageResponse;
import com.alvorio.cl.JvIO;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.JvDocument;
import com.alvorio.service.dataobject.DOCmd_Entity;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/**
 * The object cache of the back office's entities (DOEnt_Xxx and the other documents the program
 * reads by id) and of the pictures it downloads (JvHttpImageResponse, by address). An object is
 * looked for in memory, then in the cache folder, then asked from the back office (command
 * Entity); offline the folder copy serves. An object downloaded into the cache, or changed
 * (invalidateObj, loaded again) or deleted there, is announced with EVENT_CacheChanged, its sender
 * a CacheEventBean.
 */
public class OC {
    public static final String EVENT_CacheChanged = "EVENT_CacheChanged";

    /** What EVENT_CacheChanged carries: the changed object (null when it was deleted). */
    public static class CacheEventBean {
        public final Class<?> clazz;
        public final String id;
        public final Object obj;
        public final boolean insertUpdate;

        public CacheEventBean(Class<?> clazz, String id, Object obj, boolean insertUpdate) {
            this.clazz = clazz;
            this.id = id;
            this.obj = obj;
            this.insertUpdate = insertUpdate;
        }
    }

    private static final String ENT_PREFIX = "DOEnt_";
    private static final String ENT_FILE_PREFIX = "ent_";

    /** The objects in memory, by class and id. */
    public static final Map<String, Object> cache = new ConcurrentHashMap<>();

    private static final ExecutorService lazyLoader = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "OC-lazy");
        t.setDaemon(true);
        return t;
    });

    private static String key(Class<?> clazz, String id) {
        return clazz.getName() + "|" + id;
    }

    /**
     * The file that keeps the object in the cache folder. An entity (DOEnt_Xxx) is the file
     * "ent_&lt;short name&gt;_&lt;id&gt;.xml" of the cache folder, where the short name is each word of Xxx cut
     * to four letters, in lower case (DOEnt_Product: ent_prod_&lt;id&gt;.xml, the files the product
     * searches list); any other object lies in cache/oc/&lt;class&gt;/.
     */
    public static String calcDiskFileName(Class<?> clazz, String id) {
        String name = id == null ? "_" : id.replaceAll("[^0-9A-Za-z\\-_.]", "_");
        if (name.length() > 100)
            name = Integer.toHexString(id.hashCode()) + "_" + name.substring(name.length() - 80);
        String cls = clazz.getSimpleName();
        if (cls.startsWith(ENT_PREFIX)) {
            StringBuilder shortName = new StringBuilder();
            for (String word : cls.substring(ENT_PREFIX.length()).split("(?=[A-Z])"))
                shortName.append(word.substring(0, Math.min(4, word.length())).toLowerCase());
            return CFG.getDir_Cache() + File.separator + ENT_FILE_PREFIX + shortName + "_" + name + ".xml";
        }
        String ext = clazz == JvHttpImageResponse.class ? ".img" : ".xml";
        return CFG.getDir("cache" + File.separator + "oc" + File.separator + cls) + File.separator + name + ext;
    }

    /** The object, from memory, the cache folder or the back office (in that order). */
    @SuppressWarnings("unchecked")
    public static <T> T getSync(Class<T> clazz, String id) {
        String k = key(clazz, id);
        Object obj = cache.get(k);
        if (obj == null) {
            obj = loadFromDisk(clazz, id);
            boolean downloaded = obj == null;
            if (downloaded)
                obj = download(clazz, id);
            cache.put(k, obj);
            if (downloaded)
                JvEventDispatcher.fire(new CacheEventBean(clazz, id, obj, true), EVENT_CacheChanged);
        }
        return (T) obj;
    }

    /** Loads the object in the background; the listener hears on the Swing thread. */
    public static <T> void getLazy(final Class<T> clazz, final String id, final LazyListener<T> listener) {
        lazyLoader.execute(() -> {
            T obj = null;
            Throwable error = null;
            try {
                obj = getSync(clazz, id);
            } catch (Throwable t) {
                error = t;
            }
            final T result = obj;
            final Throwable err = error;
            SwingUtilities.invokeLater(() -> listener.lazyReturn(result, err));
        });
    }

    /**
     * Stores the object in the cache folder unless it is there already, and announces it as new so
     * that the caches built from the folder (product codes, product search) follow, as getSync does.
     */
    public static void downloadObjectIfNeeded(Class<?> clazz, String id) {
        if (!new File(calcDiskFileName(clazz, id)).exists()) {
            Object obj = download(clazz, id);
            cache.put(key(clazz, id), obj);
            JvEventDispatcher.fire(new CacheEventBean(clazz, id, obj, true), EVENT_CacheChanged);
        }
    }

    /**
     * The back office changed (insertUpdate) or deleted the object: the cached copies go, a changed
     * object is loaded again, and EVENT_CacheChanged tells who shows it.
     */
    public static void invalidateObj(Class<?> clazz, String id, boolean insertUpdate) {
        cache.remove(key(clazz, id));
        new File(calcDiskFileName(clazz, id)).delete();
        Object obj = insertUpdate ? getSync(clazz, id) : null;
        JvEventDispatcher.fire(new CacheEventBean(clazz, id, obj, insertUpdate), EVENT_CacheChanged);
    }

    /** Empties the memory and the cache folder. */
    public static void invalidateAll() {
        cache.clear();
        JvIO.deleteDir(CFG.getDir("cache" + File.separator + "oc"));
        for (String fn : JvIO.getDirFiles(CFG.getDir_Cache(), (dir, n) -> n.startsWith(ENT_FILE_PREFIX) && n.endsWith(".xml")))
            new File(CFG.getDir_Cache(), fn).delete();
    }

    private static Object loadFromDisk(Class<?> clazz, String id) {
        File f = new File(calcDiskFileName(clazz, id));
        if (!f.exists())
            return null;
        try {
            if (clazz == JvHttpImageResponse.class)
                return new JvHttpImageResponse(Files.readAllBytes(f.toPath()));
            JvDocument doc = (JvDocument) clazz.getDeclaredConstructor().newInstance();
            doc.loadFromFile(f.getAbsolutePath());
            return doc;
        } catch (Throwable t) {
            f.delete();
            return null;
        }
    }

    /** Asks the back office for the object and keeps it in the cache folder. */
    private static Object download(Class<?> clazz, String id) {
        try {
            String fn = calcDiskFileName(clazz, id);
            if (clazz == JvHttpImageResponse.class) {
                JvHttpImageResponse img = JvHttpImageResponse.load(id);
                Files.write(new File(fn).toPath(), img.getData());
                return img;
            }
            DOCmd_Entity cmd = new DOCmd_Entity();
            cmd.Request.EntityClass.setString(clazz.getSimpleName());
            cmd.Request.EntityId.setString(id);
            JvDocument doc = (JvDocument) clazz.getDeclaredConstructor().newInstance();
            doc.setXMLString(WsBO.post(cmd).Answer.EntityXML.getString());
            doc.saveToFile(fn);
            return doc;
        } catch (Throwable t) {
            throw JvUtils.rethrow(t);
        }
    }
}
