/*
 * Stand-in for the registration server, which can't be had here. It listens on 127.0.0.1 (port
 * 20001 unless given), reads each registration line the app sends,
 * "mail;name;language;Male|Female;country;postal code;pack name 0;..;pack name 3;", prints its
 * fields and appends the line to registrations.txt. The app only writes and closes, so it answers
 * nothing. Start: java stubs/RegistrationServer.java [port]
 */
import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class RegistrationServer {

    static final String[] FIELDS = {"mail", "name", "language", "gender", "country", "postal code",
            "pack 0", "pack 1", "pack 2", "pack 3"};

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 20001;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Registration server on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.isEmpty()) continue;
                        String[] parts = line.split(";", -1);
                        StringBuilder sb = new StringBuilder("Registration:");
                        for (int i = 0; i < FIELDS.length; i++)
                            sb.append(' ').append(FIELDS[i]).append('=').append(i < parts.length ? parts[i] : "");
                        System.out.println(sb);
                        try (Writer out = new FileWriter("registrations.txt", StandardCharsets.UTF_8, true)) {
                            out.write(line + "\n");
                        }
                    }
                }
            }
        }
    }
}
