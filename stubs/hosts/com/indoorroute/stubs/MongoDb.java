// Stand-in for the MongoDB server that -o <port> writes positions to: mongo-java-server with its in-memory
// backend on 127.0.0.1:<port>. Every few seconds it prints how many documents each database's StationStat holds.
package com.indoorroute.stubs;

import com.mongodb.MongoClient;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoDb {
    public static MongoServer start(int port) {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", port);
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
        start(port);
        System.out.println("MongoDB stand-in on 127.0.0.1:" + port);
        try (MongoClient client = new MongoClient("127.0.0.1", port)) {
            while (true) {
                Thread.sleep(5000);
                for (String db : client.listDatabaseNames())
                    System.out.println("[mongo] " + db + ".StationStat: "
                            + client.getDatabase(db).getCollection("StationStat").countDocuments() + " documents");
            }
        }
    }
}
