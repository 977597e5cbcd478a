package com.alvorio.plugin;

import com.alvorio.cl.IvHR;
import com.alvorio.cl.JvEventDispatcher;
import com.alvorio.cl.JvUtils;
import com.alvorio.cl.document.JvNode;
import com.alvorio.cl.lookup.LookupItem;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DODocTemplate;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.library.DocTemplateParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the plugin classes known by driver alias and the plugins of the current workstation.
 * loadPluginsFromCfg makes one plugin for each entry of the workstation's plugin list: from the
 * class registered under the entry's ClassAlias, else from the class of that full name.
 */
public class PluginManager {

    private static final Map<String, Class<? extends PluginBase>> classMap = new HashMap<>();
    private static final List<PluginContainer> containers = new ArrayList<>();

    public static void registerClass(Class<? extends PluginBase> pluginClass, String driverAlias) {
        synchronized (classMap) {
            classMap.put(driverAlias.toLowerCase(), pluginClass);
        }
    }

    /** The class registered under the alias, else the class whose full name the alias is. */
    @SuppressWarnings("unchecked")
    public static Class<? extends PluginBase> findPluginClass(String classAlias) throws ClassNotFoundException {
        Class<? extends PluginBase> result;
        synchronized (classMap) {
            result = classMap.get(classAlias.toLowerCase());
        }
        if (result == null) {
            Class<?> cls = Class.forName(classAlias);
            if (!PluginBase.class.isAssignableFrom(cls))
                throw new ClassNotFoundException(classAlias + " is not a plugin class");
            result = (Class<? extends PluginBase>) cls;
        }
        return result;
    }

    /**
     * Replaces the loaded plugins with the ones the current workstation lists. Every plugin is
     * created and configured first (devices before payment methods, which look their devices up),
     * then started, a plugin after the plugins whose classes it requires.
     *
     * @param asyncInit true starts each plugin on its own thread, false starts them one by one
     *                  before returning
     */
    public static void loadPluginsFromCfg(IvHR owner, boolean asyncInit) {
        unloadPlugins();
        List<PluginContainer> loaded = new ArrayList<>();
        for (DOPlugin plgInfo : CFG.getCurrWorkstation().PluginList.getItems()) {
            if (plgInfo.Disabled.getBoolean()) {
                loaded.add(new PluginContainer(plgInfo, null, ""));
                continue;
            }
            try {
                PluginBase plugin = findPluginClass(plgInfo.ClassAlias.getString()).getConstructor(IvHR.class).newInstance(owner);
                loaded.add(new PluginContainer(plgInfo, plugin, null));
            } catch (Throwable t) {
                Throwable cause = (t.getCause() != null) ? t.getCause() : t;
                loaded.add(new PluginContainer(plgInfo, null, JvUtils.getErrorMessage(cause)));
            }
        }
        synchronized (containers) {
            containers.addAll(loaded);
        }

        List<PluginContainer> configOrder = new ArrayList<>();
        for (PluginContainer cnt : loaded)
            if (cnt.getPluginInstance() != null && !(cnt.getPluginInstance() instanceof PlgPayBase))
                configOrder.add(cnt);
        for (PluginContainer cnt : loaded)
            if (cnt.getPluginInstance() instanceof PlgPayBase)
                configOrder.add(cnt);
        List<PluginBase> configured = new ArrayList<>();
        for (PluginContainer cnt : configOrder) {
            PluginBase plugin = cnt.getPluginInstance();
            try {
                plugin.loadConfigProperties(cnt.getPluginInfo());
                configured.add(plugin);
            } catch (Throwable t) {
                plugin.setStatus(PluginBase.PlgStatus.Error, JvUtils.getErrorMessage(t));
            }
        }

        for (PluginBase plugin : sortByRequirements(configured)) {
            if (asyncInit) {
                Thread thread = new Thread(plugin::init, "plugin-init-" + plugin.getClassAlias());
                thread.setDaemon(true);
                thread.start();
            } else {
                plugin.init();
            }
        }
        JvEventDispatcher.fire(null, "EVENT_PluginChanged");
    }

    /** Orders plugins so that each comes after the instances of the classes it requires. */
    private static List<PluginBase> sortByRequirements(List<PluginBase> plugins) {
        List<PluginBase> pending = new ArrayList<>(plugins);
        List<PluginBase> result = new ArrayList<>();
        while (!pending.isEmpty()) {
            PluginBase next = null;
            for (PluginBase candidate : pending) {
                boolean ready = true;
                for (Class<?> required : candidate.getRequiredClasses())
                    for (PluginBase other : pending)
                        if (other != candidate && required.isInstance(other))
                            ready = false;
                if (ready) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) // a requirement cycle: keep the listed order
                next = pending.get(0);
            pending.remove(next);
            result.add(next);
        }
        return result;
    }

    /** Finalizes and frees every loaded plugin. */
    public static void unloadPlugins() {
        List<PluginContainer> old;
        synchronized (containers) {
            old = new ArrayList<>(containers);
            containers.clear();
        }
        for (PluginContainer cnt : old) {
            PluginBase plugin = cnt.getPluginInstance();
            if (plugin != null) {
                try {
                    plugin.finalizePlugin();
                } catch (Throwable t) {
                    plugin.setStatus(PluginBase.PlgStatus.Error, JvUtils.getErrorMessage(t));
                }
                plugin.free();
            }
        }
    }

    private static List<PluginContainer> getContainers() {
        synchronized (containers) {
            return new ArrayList<>(containers);
        }
    }

    private static List<PluginBase> getInstances() {
        List<PluginBase> result = new ArrayList<>();
        for (PluginContainer cnt : getContainers())
            if (cnt.getPluginInstance() != null)
                result.add(cnt.getPluginInstance());
        return result;
    }

    /** Every container when group is null, else those whose plugin type code is group. */
    public static PluginContainer[] getPluginContainersByGroup(Integer group) {
        return (group == null) ? getContainers().toArray(new PluginContainer[0])
                : getPluginContainersByGroup(group.intValue()).toArray(new PluginContainer[0]);
    }

    /** Containers whose plugin's LkSNPluginType code is group. */
    public static ArrayList<PluginContainer> getPluginContainersByGroup(int group) {
        ArrayList<PluginContainer> result = new ArrayList<>();
        for (PluginContainer cnt : getContainers()) {
            PluginBase plugin = cnt.getPluginInstance();
            if (plugin != null && plugin.getPluginType() != null && plugin.getPluginType().getCode() == group)
                result.add(cnt);
        }
        return result;
    }

    /** Containers whose entry has the given LkSNDriverType. */
    public static ArrayList<PluginContainer> getPluginContainersByType(LookupItem driverType) {
        ArrayList<PluginContainer> result = new ArrayList<>();
        for (PluginContainer cnt : getContainers())
            if (driverType.equals(cnt.getDriverType()))
                result.add(cnt);
        return result;
    }

    /** The loaded plugin with that id, or null. */
    public static PluginBase findPluginInstance(String pluginId) {
        if (pluginId == null)
            return null;
        for (PluginBase plugin : getInstances())
            if (pluginId.equalsIgnoreCase(plugin.getPluginId()))
                return plugin;
        return null;
    }

    /** The loaded plugin with that id, or null. */
    @SuppressWarnings("unchecked")
    public static <T extends PluginBase> T getPluginInstance(String pluginId) {
        return (T) findPluginInstance(pluginId);
    }

    /** The loaded plugin with that id if it is a pluginClass, else null. */
    public static <T extends PluginBase> T getPluginInstance(Class<T> pluginClass, String pluginId) {
        PluginBase plugin = findPluginInstance(pluginId);
        return pluginClass.isInstance(plugin) ? pluginClass.cast(plugin) : null;
    }

    public static ArrayList<PluginBase> getPluginsInstanceOf(Class<?> pluginClass) {
        ArrayList<PluginBase> result = new ArrayList<>();
        for (PluginBase plugin : getInstances())
            if (pluginClass.isInstance(plugin))
                result.add(plugin);
        return result;
    }

    public static ArrayList<PlgPayBase> getPaymentMethodInstances() {
        ArrayList<PlgPayBase> result = new ArrayList<>();
        for (PluginBase plugin : getInstances())
            if (plugin instanceof PlgPayBase)
                result.add((PlgPayBase) plugin);
        return result;
    }

    /**
     * The first loaded pluginClass instance of the driver classAlias (a registered alias or a full
     * class name) whose device alias matches; an empty deviceAlias matches any device.
     */
    public static <T extends PluginBase> T findPluginInstanceByClassAlias(Class<T> pluginClass, String classAlias,
            String deviceAlias) {
        for (PluginBase plugin : getInstances()) {
            if (!pluginClass.isInstance(plugin))
                continue;
            boolean classMatch = plugin.getClassAlias() != null && plugin.getClassAlias().equalsIgnoreCase(classAlias)
                    || plugin.getClass().getName().equals(classAlias);
            boolean deviceMatch = deviceAlias == null || deviceAlias.isEmpty()
                    || deviceAlias.equalsIgnoreCase(plugin.getDeviceAlias());
            if (classMatch && deviceMatch)
                return pluginClass.cast(plugin);
        }
        return null;
    }

    /** The external payment device serving the payment method, or null. */
    public static PlgEpdBase getExternalPaymentDevice(String paymentMethodId) {
        for (PluginBase plugin : getPluginsInstanceOf(PlgEpdBase.class))
            if (paymentMethodId != null && paymentMethodId.equalsIgnoreCase(((PlgEpdBase) plugin).pluginId))
                return (PlgEpdBase) plugin;
        return null;
    }

    /** The external gift card device serving the payment method, or null. */
    public static PlgEgdBase getExternalGiftCardDevice(String paymentMethodId) {
        for (PluginBase plugin : getPluginsInstanceOf(PlgEgdBase.class))
            if (paymentMethodId != null && paymentMethodId.equalsIgnoreCase(((PlgEgdBase) plugin).pluginId))
                return (PlgEgdBase) plugin;
        return null;
    }

    /**
     * Fills the template with the data source and prints it on the first printer of the template's
     * driver list that is loaded and not in error.
     *
     * @throws EDeviceNotFoundException when no such printer is loaded
     */
    public static void printReceipt(DODocTemplate docTemplate, JvNode dataSource) {
        PlgPrnBase printer = null;
        for (DODocTemplate.DODocDriver driver : docTemplate.DriverList.getItems()) {
            PlgPrnBase candidate = findPluginInstanceByClassAlias(PlgPrnBase.class, driver.ClassAlias.getString(),
                    driver.DeviceAlias.getString());
            if (candidate != null && candidate.getStatus() != PluginBase.PlgStatus.Error
                    && candidate.getStatus() != PluginBase.PlgStatus.Disabled) {
                printer = candidate;
                break;
            }
        }
        if (printer == null)
            throw new EDeviceNotFoundException("No printer found for " + docTemplate.DocTemplateName.getEmptyString());

        DocTemplateParser parser = new DocTemplateParser(CFG.getLang(), CFG.docTemplateFormatter, null);
        parser.addDataSource(null, dataSource);
        DODocTemplate doc = new DODocTemplate();
        doc.assign(docTemplate);
        doc.DocData.setString(parser.parse(docTemplate.DocData.getString()));
        printer.processDoc(doc, true, null);
    }
}
