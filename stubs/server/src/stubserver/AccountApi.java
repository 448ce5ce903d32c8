package stubserver;

/** The stand-in server's requests of this area (see stubs/server/README.md). */
class AccountApi {
    static void register(final StubServer s) {
    }
}
