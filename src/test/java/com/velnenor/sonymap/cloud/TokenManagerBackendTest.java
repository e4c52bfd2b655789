/*
 * Exercises sign-in with an emailed code and pin, refresh of an expired access token, and sign-out
 * when the refresh token is refused, all against the test backend. setUp gives each test fresh
 * clients; the refresh tests replace them with a signed-in TokenManager. The server's hooks for
 * expiring and revoking tokens force the refresh path during an ordinary user query.
 */
package com.velnenor.sonymap.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendServer;
import backend.TestBackend;

import com.velnenor.sonymap.domain.graphql.ResponseNode;
import com.velnenor.sonymap.pubsub.PubSubMessage;
import com.velnenor.sonymap.pubsub.PubSubMessenger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Sign-in, token refresh and sign-out through TokenManager against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class TokenManagerBackendTest {

    private static final String EMAIL = "anna@office.example";

    private Context mContext;
    private BackendServer mServer;
    private TokenManager mTokenManager;

    @Before
    public void setUp() throws Exception {
        mContext = new ApplicationContext(RuntimeEnvironment.getApplication());
        mServer = TestBackend.get();
        // A TokenManager wired to the test backend, not yet signed in.
        mTokenManager = TestBackend.newClients(mContext);
    }

    @Test
    public void emailCodeAndPinSignIn() {
        // Only addresses the backend knows get a code; any other address is answered with
        // INVALID_EMAIL.
        assertEquals(RegisterEmailResult.INVALID_EMAIL,
                mTokenManager.requestEmailCodeWithPin("nobody@office.example"));
        assertEquals(RegisterEmailResult.OK, mTokenManager.requestEmailCodeWithPin(EMAIL));
        // A wrong pin does not spend the code, since the correct pin still works on the next line.
        assertEquals(TokenResult.NOT_VERIFIED, mTokenManager.convertEmailCodeWithPin("x"));

        // The pin is read from the server, which stands in for the emailed code.
        assertEquals(TokenResult.OK, mTokenManager.convertEmailCodeWithPin(mServer.getPin(EMAIL)));
        Credentials cred = Credentials.getCredentials(mContext);
        assertTrue(cred.hasAccessToken());
        assertTrue(cred.hasRefreshToken());
        // The email code is spent, so the service no longer knows it.
        assertEquals(TokenResult.NOT_FOUND, mTokenManager.convertEmailCodeWithPin("x"));
    }

    @Test
    public void expiredAccessTokenIsRefreshedByTheAuthenticator() throws Exception {
        mTokenManager = TestBackend.signIn(mContext, EMAIL);
        String oldToken = mTokenManager.getToken();
        // From here the server rejects the current access token, so the query below goes through
        // the refresh path.
        mServer.expireAccessTokens();

        ResponseNode me = DomainService.getInstance(new ApplicationContext(mContext))
                .getCurrentUser("beta");

        assertTrue(ResponseNode.isSuccessful(me));
        assertEquals("u1", me.data.me.id);
        // The stored token changed, so a refresh took place, and the query was answered with it.
        assertNotEquals(oldToken, mTokenManager.getToken());
    }

    @Test
    public void refusedRefreshTokenSignsOut() throws Exception {
        mTokenManager = TestBackend.signIn(mContext, EMAIL);
        // Collects every ACCESS_TOKEN_CLEARED message, so the test can check that exactly one is
        // sent.
        final List<PubSubMessage> cleared = new ArrayList<>();
        PubSubMessenger.getInstance().registerListeners(new PubSubMessenger.PubSubMessageListener() {
            @Override
            public void onPubSubMessage(PubSubMessage message) {
                cleared.add(message);
            }
        }, PubSubMessage.MessageType.ACCESS_TOKEN_CLEARED);
        mServer.expireAccessTokens();
        // With the access token expired and the refresh token refused, no valid token can be
        // obtained.
        mServer.revokeRefreshTokens();

        assertNull(DomainService.getInstance(new ApplicationContext(mContext))
                .getCurrentUser("beta"));

        // The clear message is delivered on the main looper, so it only arrives after idling.
        ShadowLooper.idleMainLooper();
        assertEquals(1, cleared.size());
        assertFalse(Credentials.getCredentials(mContext).hasAccessToken());
        assertFalse(Credentials.getCredentials(mContext).hasRefreshToken());
    }
}
