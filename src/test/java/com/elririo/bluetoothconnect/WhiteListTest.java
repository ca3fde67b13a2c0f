/*
 * Tests fetching the device-name whitelist over HTTP. A local WhiteListServer answers per app
 * code, and two BLE headsets in range, one renamed BrainLink_Max, show which list is in effect.
 * fetch sets the app code and URL, calls initWhiteList and returns the first callback line. scan
 * restarts scanning and returns the found lines, so each fetch is checked by what a scan reports
 * next. A good reply replaces the list, and every error case leaves the earlier list in place.
 */
package com.elririo.bluetoothconnect;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.nio.charset.StandardCharsets;
import java.util.List;

import standin.Headset;
import standin.WhiteListServer;

@RunWith(RobolectricTestRunner.class)
public class WhiteListTest extends LinkTestBase {
    private static final String PRO = "C4:64:E3:00:00:0A";
    private static final String MAX = "C4:64:E3:00:00:0B";
    private final Recorder recorder = new Recorder();
    private WhiteListServer server;
    private LinkManager manager;

    @Before
    public void serverUp() throws Exception {
        server = new WhiteListServer();
        // Only APP-1 is registered, with two names; any other code gets the server's own error
        // reply.
        server.allowLists.put("APP-1", List.of("BrainLink_Max", "BrainLink_Mini"));
        new Headset(PRO, true);
        ((ShadowBluetoothDevice) Shadow.extract(new Headset(MAX, true).device)).setName("BrainLink_Max");
        manager = LinkManager.init(app);
        manager.setScanCallBack(recorder);
        // whiteListUrl is a public field, set here so the fetch goes to this test's server.
        manager.whiteListUrl = server.url(WhiteListServer.PATH);
    }

    @After
    public void serverDown() {
        server.stop();
    }

    private String fetch(String appSoleCode, String url) throws InterruptedException {
        recorder.log.clear();
        manager.setAppSoleCode(appSoleCode);
        manager.whiteListUrl = url;
        manager.initWhiteList(recorder);
        // The reply arrives on another thread, so this polls until the callback logs its one line.
        waitFor(() -> !recorder.log.isEmpty());
        return recorder.log.get(0);
    }

    private List<String> scan() {
        recorder.log.clear();
        // Stopping first makes startScan begin a fresh scan that reports each device again. Idling
        // runs the due found callbacks.
        manager.stopScan();
        manager.startScan();
        idle();
        return List.copyOf(recorder.log);
    }

    @Test
    public void serverListReplacesWhiteList() throws Exception {
        assertEquals("whitelist BrainLink_Max,BrainLink_Mini", fetch("APP-1", server.url(WhiteListServer.PATH)));
        assertEquals(List.of("found " + MAX), scan());
    }

    @Test
    public void errorsKeepTheOldList() throws Exception {
        String path = WhiteListServer.PATH;
        // APP-2 is not registered, and the server's code 1001 and its message are passed through
        // unchanged.
        assertEquals("whitelist error 1001 appSoleCode 未登记", fetch("APP-2", server.url(path)));
        HttpServer http = server.server;
        http.createContext("/empty", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.createContext("/broken", exchange -> {
            byte[] body = "{code: ".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // An empty 200 body gives -1 and an unknown path, which gets a 404, gives -2. A body that
        // is not valid JSON gives -3, and so does a server stopped before the request.
        assertEquals("whitelist error -1 数据错误", fetch("APP-1", server.url("/empty")));
        assertEquals("whitelist error -2 网络错误", fetch("APP-1", server.url("/missing")));
        assertEquals("whitelist error -3 获取数据失败", fetch("APP-1", server.url("/broken")));
        WhiteListServer gone = new WhiteListServer();
        gone.stop();
        assertEquals("whitelist error -3 获取数据失败", fetch("APP-1", gone.url(path)));
        // After the failed fetches the scan still finds PRO and not MAX, so none of them replaced
        // the list.
        assertEquals(List.of("found " + PRO), scan());

        // With an empty app code initWhiteList sends no request and makes no callback. The 200 ms
        // sleep gives a stray request time to arrive before the counter is compared.
        int requests = server.requests.get();
        manager.setAppSoleCode("");
        manager.initWhiteList(recorder);
        Thread.sleep(200);
        idle();
        assertEquals(requests, server.requests.get());
        assertEquals(List.of("found " + PRO), recorder.log);
    }
}
