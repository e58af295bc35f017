/*
 * Reuses LoginActivity's sign-in flow unchanged under another activity class.
 */
package a24h.tv.ag.ufanet;

public class TvLoginActivity extends LoginActivity {
}
