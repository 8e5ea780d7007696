// Stand-in for the notification server (the PHP pages that the app's links name, which push to
// other phones; that server cannot be had here). It answers every GET with 200 and a line naming
// its send_notification value, and prints that value. The app's links reach it through the JVM's
// http.proxyHost=127.0.0.1 and http.proxyPort=<its port>, so no link is changed.
package notifiche;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ServerNotifiche {

    private static HttpServer server;
    private static final List<String> ricevute = new ArrayList<>();

    /** Runs the server on the port given, or on the notifiche.port property, until stopped. */
    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("notifiche.port", 18089));
    }

    public static synchronized void start(int porta) throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange scambio) throws IOException {
                String valore = "";
                String domanda = scambio.getRequestURI().getRawQuery();
                for (String parte : domanda == null ? new String[0] : domanda.split("&")) {
                    if (parte.startsWith("send_notification=")) {
                        valore = URLDecoder.decode(parte.substring(18), "UTF-8");
                    }
                }
                System.out.println("send_notification=" + valore);
                synchronized (ServerNotifiche.class) {
                    ricevute.add(valore);
                }
                byte[] risposta = ("Notifica inviata: " + valore + "\n").getBytes(StandardCharsets.UTF_8);
                scambio.sendResponseHeaders(200, risposta.length);
                try (OutputStream corpo = scambio.getResponseBody()) {
                    corpo.write(risposta);
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The send_notification values received so far, oldest first. */
    public static synchronized List<String> ricevute() {
        return new ArrayList<>(ricevute);
    }
}
