package stubserver;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The stand-in server's requests of this area (see stubs/server/README.md): the crash log and
 * statistic uploads. Each upload is a POST of one zip to the host's folder + the zip's name. A zip
 * holding what the app packs there (.log files, or statistic.json) is kept in s.uploads and
 * answered with status 1; anything else with status 0.
 */
class LogsApi {
    static void register(final StubServer s) {
        s.prefix("logupload.portal.example/templog/", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                return receive(s, r, ".log");
            }
        });
        s.prefix("statupload.portal.example/temp/", new StubServer.Handler() {
            @Override
            public Object handle(StubServer.Request r) throws Exception {
                return receive(s, r, "statistic.json");
            }
        });
    }

    private static Object receive(StubServer s, StubServer.Request r, String entrySuffix) throws Exception {
        if (!"POST".equals(r.method) || !r.path.endsWith(".zip") || !holds(r.body, entrySuffix)) {
            return StubServer.status(0);
        }
        s.recordUpload(r.host + r.path, r.body);
        return StubServer.ok(null);
    }

    /** Whether zip is a zip archive with an entry whose name ends with suffix. */
    private static boolean holds(byte[] zip, String suffix) {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry e;
            while ((e = in.getNextEntry()) != null) {
                if (e.getName().endsWith(suffix)) {
                    return true;
                }
            }
        } catch (Exception ignored) {
            // not a zip
        }
        return false;
    }
}
