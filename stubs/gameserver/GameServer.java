package gameserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import netmsg.BgClient;

/**
 * Stand-in for the game's server, as far as the background client needs it: logs a client in
 * with a known token and keeps the logged-in clients as the waiting list, telling each of them
 * whether another player waits. Listens on 127.0.0.1 only.
 *
 * Client frame: 4-byte big-endian length (kind byte included), kind byte 2, Client2Server bytes.
 * Server frame: 4-byte big-endian length, Server2Client bytes.
 */
public class GameServer {
    final Set<String> tokens;
    final ServerSocket serverSocket;
    final List<DataOutputStream> waiting = new ArrayList<>();

    /** Port 0 takes a free one; see getPort. **/
    public GameServer(int port, Set<String> tokens) throws IOException {
        this.tokens = new HashSet<>(tokens);
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(this::acceptLoop, "game-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    void acceptLoop() {
        try {
            while (true) {
                final Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "game-server-client");
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException closed) {
            // The server socket was closed.
        }
    }

    void serve(Socket socket) {
        DataOutputStream out = null;
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            BgClient.Client2Server first = readFrame(in);
            if (!first.hasLogin()) return;
            BgClient.LoginReply.Builder reply = BgClient.LoginReply.newBuilder();
            boolean known = tokens.contains(first.getLogin().getToken());
            if (!known) reply.setError("Unknown token");
            send(out, BgClient.Server2Client.newBuilder().setLogin(reply).build());
            if (!known) return;
            join(out);
            // Later frames are read and ignored until the client goes away.
            while (true) readFrame(in);
        } catch (IOException gone) {
            // The client closed the connection or sent a broken frame.
        } finally {
            if (out != null) leave(out);
        }
    }

    synchronized void join(DataOutputStream out) {
        waiting.add(out);
        tellOthers(out);
    }

    synchronized void leave(DataOutputStream out) {
        if (waiting.remove(out)) tellOthers(out);
    }

    /** Each waiting client but the one that came or went learns whether anyone else waits. **/
    void tellOthers(DataOutputStream changed) {
        boolean opponentWaiting = waiting.size() > 1;
        for (DataOutputStream other : new ArrayList<>(waiting)) {
            if (other == changed) continue;
            try {
                send(other, BgClient.Server2Client.newBuilder().setWaitingListChanged(
                        BgClient.WaitingListChanged.newBuilder().setOpponentWaiting(opponentWaiting)).build());
            } catch (IOException e) {
                waiting.remove(other);
            }
        }
    }

    static BgClient.Client2Server readFrame(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 1) throw new IOException("Invalid frame length: " + length);
        int kind = in.readByte();
        if (kind != 2) throw new IOException("Unknown frame kind: " + kind);
        byte[] bytes = new byte[length - 1];
        in.readFully(bytes);
        return BgClient.Client2Server.parseFrom(bytes);
    }

    static void send(DataOutputStream out, BgClient.Server2Client msg) throws IOException {
        byte[] bytes = msg.toByteArray();
        synchronized (out) {
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        }
    }
}
