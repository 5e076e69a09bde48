package com.lanbevio.triple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    @After
    public void tearDown() {
        AppDriver.disconnect();
    }

    @Test
    public void registrationGivesAnIdThatTheServerKeeps() {
        int id = AppDriver.register("ann@example.org", "Ann", 25, 2, "en");
        assertTrue(id > 0);
        assertEquals("Ann", TestServers.chat.getUser(id).name);
    }
}
