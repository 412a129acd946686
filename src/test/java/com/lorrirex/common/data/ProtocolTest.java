/*
 * Sends router requests through HttpClient to a local AppServer and checks the decoded results.
 * Requests go with no cipher, with AES under the server's default key, and with AES under a
 * per-user dynamic key. Each test starts a fresh server on a temporary folder and stops it
 * afterwards. tearDown also clears the user id and dynamic key left on the DataManager singleton.
 * fileServiceUrls builds the shared request, and resultMap checks both error codes before parsing
 * the result JSON.
 */
package com.lorrirex.common.data;

import static org.junit.Assert.assertEquals;

import com.lorrirex.common.enums.CipherType;
import com.lorrirex.common.net.http.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

    private static final String DYNAMIC_KEY = "0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private AppServer server;
    private File dir;

    @Before
    public void setUp() throws Exception {
        dir = tmp.newFolder("server");
        // The map gives user u1 the same key that the dynamic-key test stores in DataManager, so
        // both ends agree. Tests reach the server only through url and getPort.
        server = new AppServer(0, dir, AppServer.DEFAULT_KEY, Collections.singletonMap("u1", DYNAMIC_KEY)).start();
    }

    @After
    public void tearDown() {
        server.stop();
        DataManager.getInstance().setUserId(null);
        DataManager.getInstance().setDynamicKey(null);
    }

    private DataResult fileServiceUrls(CipherType cipherType) throws Exception {
        RouterDataParam param = new RouterDataParam();
        param.setServerCode("1006");
        param.setFounctionCode("10060003");
        // Both file-service tests set this flag, while the messages request below leaves it unset.
        param.setDefault(true);
        param.setCipherType(cipherType);
        return new HttpClient(server.url(AppServer.ROUTER_PATH)).send(param);
    }

    private Map<?, ?> resultMap(DataResult result) throws Exception {
        // Both the transport and the business codes must be "0000" before the result string is
        // read as JSON.
        assertEquals("0000", result.getErrorCode());
        assertEquals("0000", result.getBusinessErrorCode());
        return JsonUtil.getJsonObjectMapper().readValue(result.getResult(), Map.class);
    }

    @Test
    public void plainRouterRequestGetsTheFileServiceUrls() throws Exception {
        Map<?, ?> urls = resultMap(fileServiceUrls(CipherType.None));

        assertEquals(server.url(AppServer.DOWNLOAD_PATH), urls.get("downloadfileservice"));
        assertEquals(server.url(AppServer.UPLOAD_PATH), urls.get("uploadfileservice"));
    }

    @Test
    public void aesRequestUnderTheDefaultKeyGetsTheResult() throws Exception {
        DataResult result = fileServiceUrls(CipherType.AES);

        assertEquals(CipherType.AES, result.getCipherType());
        assertEquals(server.url(AppServer.UPLOAD_PATH), resultMap(result).get("uploadfileservice"));
    }

    @Test
    public void aRequestIsEncipheredWithItsOwnTypeNotTheGlobalOne() throws Exception {
        // CIPHER_TYPE is static, so the finally block sets it back to AES for the tests that
        // follow.
        DataManager.CIPHER_TYPE = CipherType.None;
        try {
            DataResult result = fileServiceUrls(CipherType.AES);

            assertEquals(server.url(AppServer.UPLOAD_PATH), resultMap(result).get("uploadfileservice"));
        } finally {
            DataManager.CIPHER_TYPE = CipherType.AES;
        }
    }

    @Test
    public void aesRequestUnderTheDynamicKeyGetsTheUsersMessages() throws Exception {
        new File(dir, "messages").mkdirs();
        // The per-user message file sits at messages/<user id>.json under the server folder, and
        // its title is checked in the result.
        Files.write(new File(dir, "messages/u1.json").toPath(), "[{\"title\":\"hello\"}]".getBytes("UTF-8"));
        DataManager.getInstance().setUserId("u1");
        DataManager.getInstance().setDynamicKey(DYNAMIC_KEY);
        RouterDataParam param = new RouterDataParam();
        param.setServerCode("1001");
        param.setFounctionCode("10010001");
        param.setCipherType(CipherType.AES);

        DataResult result = new HttpClient(server.url(AppServer.ROUTER_PATH)).send(param);

        assertEquals("0000", result.getBusinessErrorCode());
        List<?> messages = JsonUtil.getJsonObjectMapper().readValue(result.getResult(), List.class);
        assertEquals("hello", ((Map<?, ?>) messages.get(0)).get("title"));
    }
}
