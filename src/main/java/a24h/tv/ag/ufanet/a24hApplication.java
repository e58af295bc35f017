/*
 * Application class that inherits all behaviour from ag.a24h.a24hApplication without changes.
 */
package a24h.tv.ag.ufanet;

public class a24hApplication extends ag.a24h.a24hApplication {
}
