package com.alvorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ApplicationTest {

    @Test
    public void findLaunchArgParam() {
        Application.setLaunchArgs(new String[] {"APP=AppPOS", "config = my.xml", "URL=http://h/x?a=b", "flag", "EMPTY="});
        assertEquals("AppPOS", Application.findLaunchArgParam("APP"));
        assertEquals("AppPOS", Application.findLaunchArgParam("app"));
        assertEquals("my.xml", Application.findLaunchArgParam("CONFIG"));
        assertEquals("http://h/x?a=b", Application.findLaunchArgParam("URL"));
        assertEquals("", Application.findLaunchArgParam("EMPTY"));
        assertNull(Application.findLaunchArgParam("flag"));
        assertNull(Application.findLaunchArgParam("MISSING"));
    }
}
