package ag.common.data;

import org.junit.After;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import ag.a24h.api.Auth;

import static org.junit.Assert.assertEquals;

/** The API URLs that HTTPTransport builds. */
public class HTTPTransportTest {
    @After
    public void signOut() {
        Auth.currentToken = null;
    }

    private static String search(String text) {
        HTTPTransport.api = "http://127.0.0.1/v2/";
        Map<String, String> q = new HashMap<>();
        q.put("text", text);
        return new HTTPTransport().url(new String[]{"search"}, q);
    }

    /** Without a token the first parameter opens the query; values are URL-encoded. */
    @Test
    public void queryWithoutATokenIsOpenedAndEncoded() {
        assertEquals("http://127.0.0.1/v2/search?text=%D0%BB%D0%B5%D1%82%20%26%20%2B1", search("лет & +1"));
    }

    /** With a token the parameters follow it. */
    @Test
    public void queryFollowsTheToken() {
        Auth.currentToken = new Auth.Token();
        Auth.currentToken.access_token = "t1";
        assertEquals("http://127.0.0.1/v2/search?access_token=t1&text=a%26b", search("a&b"));
    }
}
