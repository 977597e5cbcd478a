/*
 * Describes plugins as entries in the current workstation's PluginList, loads them with
 * PluginManager.loadPluginsFromCfg, and inspects the instances and containers it makes. The
 * plugins under test record their doInit calls in the static started list, which shows the start
 * order across instances the manager constructs. tearDown unloads the plugins and clears both the
 * list and the entries.
 */
package com.alvorio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNPluginType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * Plugins made from the workstation's plugin list: by registered alias or by full class name,
 * started after the plugins they require, with the payment method's change limit.
 */
public class PluginManagerTest {

    /** A payment plugin that reads its settings. */
    public static class TestPay extends PlgPayBase {
        /**
         * Set from the entry's PluginSettings when the manager loads the configuration.
         */
        String configured = null;

        public TestPay(IvHR owner) {
            super(owner, "test_pay", LkSNPaymentType.Cash, "pay_cash.png");
        }

        @Override
        protected void doLoadConfigProperties(com.alvorio.ticket.dataobject.DOPlugin plgInfo) {
            super.doLoadConfigProperties(plgInfo);
            configured = plgInfo.PluginSettings.getString();
        }

        @Override
        protected void doInit() {
            started.add("pay");
            setStatus(PlgStatus.Active, "");
        }
    }

    /** A device that needs the payment plugin started first. */
    public static class NeedsPay extends PluginBase {
        public NeedsPay(IvHR owner) {
            // The last argument lists TestPay as required, so this plugin starts only after the
            // TestPay plugins.
            super(owner, "needs_pay", LkSNPluginType.Device, "Needs pay", "", new Class<?>[] { TestPay.class });
        }

        @Override
        protected void doInit() {
            started.add("device");
        }
    }

    static final List<String> started = new ArrayList<>();

    /** A device whose start fails. */
    public static class FailingDevice extends PluginBase {
        public FailingDevice(IvHR owner) {
            super(owner, "failing", LkSNPluginType.Device, "Failing device", "");
        }

        @Override
        protected void doInit() {
            // An exception from doInit becomes the plugin's Error status and error message, and
            // the other plugins still load.
            throw new IllegalStateException("port busy");
        }
    }

    /**
     * Adds an entry to the current workstation's plugin list. classAlias may be a registered alias
     * or a full class name.
     */
    private static DOPlugin entry(String id, String classAlias) {
        DOPlugin plg = CFG.getCurrWorkstation().PluginList.add();
        plg.PluginId.setString(id);
        plg.ClassAlias.setString(classAlias);
        return plg;
    }

    @After
    public void tearDown() {
        PluginManager.unloadPlugins();
        CFG.getCurrWorkstation().PluginList.clear();
        started.clear();
    }

    @Test
    public void startsAfterRequiredPluginsAndLimitsChange() {
        entry("D", NeedsPay.class.getName());
        entry("P", TestPay.class.getName()).MaxChangeAmount.setMoney(500);
        entry("Q", TestPay.class.getName());
        PluginManager.loadPluginsFromCfg(null, false);

        // D comes first in the list but needs TestPay, so both TestPay plugins start before it.
        assertEquals(Arrays.asList("pay", "pay", "device"), started);
        TestPay limited = PluginManager.getPluginInstance(TestPay.class, "P");
        assertEquals(Long.valueOf(500), limited.getMaxChangeAmount());
        // With a limit of 500, change of -500 is allowed and change of 501 is not.
        assertTrue(limited.isChangeAvailable(-500));
        assertFalse(limited.isChangeAvailable(501));
        assertTrue("no limit configured", PluginManager.<TestPay>getPluginInstance("Q").isChangeAvailable(1_000_000));
    }

    @Test
    public void loadsByAliasOrClassName() {
        PluginManager.registerClass(TestPay.class, "test_pay");
        // The alias is written in upper case here, yet it still matches the registered "test_pay".
        entry("A", "TEST_PAY").PluginSettings.setString("{\"x\":1}");
        entry("B", FailingDevice.class.getName());
        entry("C", "no.such.Plugin");
        entry("D", "test_pay").Disabled.setBoolean(true);
        PluginManager.loadPluginsFromCfg(null, false);

        TestPay pay = PluginManager.getPluginInstance(TestPay.class, "A");
        assertEquals("{\"x\":1}", pay.configured);
        assertEquals(PluginBase.PlgStatus.Active, pay.getStatus());
        assertSame(pay, PluginManager.getPaymentMethodInstances().get(0));
        // The disabled entry D is not counted, which leaves A as the only payment method.
        assertEquals(1, PluginManager.getPaymentMethodInstances().size());

        PluginBase failing = PluginManager.findPluginInstance("B");
        assertTrue("made from its full class name", failing instanceof FailingDevice);
        assertEquals(PluginBase.PlgStatus.Error, failing.getStatus());
        assertEquals("port busy", failing.getErrorMsg());

        PluginContainer[] all = PluginManager.getPluginContainersByGroup((Integer) null);
        assertEquals(4, all.length);
        // Containers follow list order. all[2] is no.such.Plugin, which yields no instance and an
        // Error status, and all[3] is the disabled entry.
        assertNull(all[2].getPluginInstance());
        assertEquals(PluginBase.PlgStatus.Error, all[2].getStatus());
        assertEquals(PluginBase.PlgStatus.Disabled, all[3].getStatus());
        assertEquals(1, PluginManager.getPluginContainersByGroup(LkSNPluginType.Device.getCode()).size());
        // Looking up an id with a class that plugin is not an instance of gives null.
        assertNull(PluginManager.getPluginInstance(FailingDevice.class, "A"));
    }
}
