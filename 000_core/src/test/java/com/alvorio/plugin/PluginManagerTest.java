package com.alvorio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvorio.cl.IvHR;
import com.alvorio.library.CFG;
import com.alvorio.ticket.dataobject.DOPlugin;
import com.alvorio.ticket.lookup.LkSNPaymentType;
import com.alvorio.ticket.lookup.LkSNPluginType;

import org.junit.After;
import org.junit.Test;

/** Plugins made from the workstation's plugin list: by registered alias or by full class name. */
public class PluginManagerTest {

  /** A payment plugin that reads its settings. */
  public static class TestPay extends PlgPayBase {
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
      setStatus(PlgStatus.Active, "");
    }
  }

  /** A device whose start fails. */
  public static class FailingDevice extends PluginBase {
    public FailingDevice(IvHR owner) {
      super(owner, "failing", LkSNPluginType.Device, "Failing device", "");
    }

    @Override
    protected void doInit() {
      throw new IllegalStateException("port busy");
    }
  }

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
  }

  @Test
  public void loadsByAliasOrClassName() {
    PluginManager.registerClass(TestPay.class, "test_pay");
    entry("A", "TEST_PAY").PluginSettings.setString("{\"x\":1}");
    entry("B", FailingDevice.class.getName());
    entry("C", "no.such.Plugin");
    entry("D", "test_pay").Disabled.setBoolean(true);
    PluginManager.loadPluginsFromCfg(null, false);

    TestPay pay = PluginManager.getPluginInstance(TestPay.class, "A");
    assertEquals("{\"x\":1}", pay.configured);
    assertEquals(PluginBase.PlgStatus.Active, pay.getStatus());
    assertSame(pay, PluginManager.getPaymentMethodInstances().get(0));
    assertEquals(1, PluginManager.getPaymentMethodInstances().size());

    PluginBase failing = PluginManager.findPluginInstance("B");
    assertTrue("made from its full class name", failing instanceof FailingDevice);
    assertEquals(PluginBase.PlgStatus.Error, failing.getStatus());
    assertEquals("port busy", failing.getErrorMsg());

    PluginContainer[] all = PluginManager.getPluginContainersByGroup((Integer) null);
    assertEquals(4, all.length);
    assertNull(all[2].getPluginInstance());
    assertEquals(PluginBase.PlgStatus.Error, all[2].getStatus());
    assertEquals(PluginBase.PlgStatus.Disabled, all[3].getStatus());
    assertEquals(1, PluginManager.getPluginContainersByGroup(LkSNPluginType.Device.getCode()).size());
    assertNull(PluginManager.getPluginInstance(FailingDevice.class, "A"));
  }
}
