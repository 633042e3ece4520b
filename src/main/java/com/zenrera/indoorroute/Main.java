/*
 * Parses the command line into the shared Config settings, then runs one of several modes. The
 * offline modes are: training and evaluating position, separator or floor models from a directory
 * of recorded samples (-a, -P, -F); a per-floor signal dump (-D); and a replay test through the
 * position pipeline (-T). Without any of these it runs as the live server. Options are applied in
 * stages: some before the server arguments are checked, the rest only after the configuration has
 * been fetched from the API host, so every offline mode except -a needs a reachable host. In live
 * mode either RuckusSPoTAPIWorker or MonitorManager produces data, DataUploader and PushesSender
 * run beside it, and main blocks until it is told to stop. Stop signals set the shared stopped
 * flag and stop every worker, while USR1 forces an uploader dump.
 */
package com.zenrera.indoorroute;

import com.zenrera.indoorroute.ml.EuristicSeparator;
import com.zenrera.indoorroute.ml.FloorPredictor;
import com.zenrera.indoorroute.ml.FloorTrainer;
import com.zenrera.indoorroute.ml.Predictor;
import com.zenrera.indoorroute.ml.SamplesCreateServer;
import com.zenrera.indoorroute.ml.SeparatorPredictor;
import com.zenrera.indoorroute.ml.SeparatorTrainer;
import com.zenrera.indoorroute.ml.Trainer;
import com.zenrera.indoorroute.ruckus.RuckusSPoTAPIWorker;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import sun.misc.Signal;
import sun.misc.SignalHandler;

public class Main {
    /**
     * Set by the stop signal handler and read by the configuration retry loop, so a signal during
     * startup ends the retries and main returns before any worker starts.
     */
    static boolean stopped = false;
    public static void main(String[] args) {
        Log.println(1, "main start " + args.length);
        Log.println(1, "Raw offset " + Calendar.getInstance().getTimeZone().getRawOffset());
        Log.println(1, "Time " + System.currentTimeMillis());
        // Adds the zone's raw offset, which leaves out daylight saving, to epoch milliseconds;
        // with an offset of 3600000, a time of 1000 logs as 3601000.
        Log.println(1, "Time+zone " + (System.currentTimeMillis() + Calendar.getInstance().getTimeZone().getRawOffset()));

        // Flags are declared with Apache Commons CLI; true marks options that take a value, and
        // each value is read later as a string and converted per option.
        Options options = new Options();
        options.addOption("I", false, "turn ON IOS fake macs storing");
        options.addOption("J", false, "disable prob requests");
        options.addOption("M", true, "max numbers of records to send to L2 server by http (" + Config.max_records_to_sent + " by default)");
        options.addOption("t", true, "Time in seconds from last packet catched");
        options.addOption("m", true, "Maximum number of monitors with strongest monitor takes in account");
        options.addOption("p", true, Arrays.toString(Config.getCalcPositionModeNames()) + " Set position calculation algorithm (calculation by nodes used by default");
        options.addOption("g", false, "Enable calc point coordinates only on graph links (disable by default)");
        options.addOption("r", false, "Save raw data (disable by default)");
        options.addOption("d", true, "debug mac address");
        options.addOption("f", true, "factor ");
        options.addOption("b", true, "monitor point power levels buffer TTL disabled by default");
        options.addOption("y", true, "monitor point power levels buffer choose strategy [avg|min|max]");
        options.addOption("s", true, "max queue size");
        options.addOption("x", true, "<timeout in milliseconds> timeout for fetching data from monitors");
        options.addOption("o", true, "<port number> specify mongoDb port. If port > 0 option switch off upload positions to api, and save positions directly to mongoDB on 127.0.0.1:<specified port>");
        options.addOption("k", true, "<directory> - directory where ANNs for specific nodes stored, default: '" +
                 Config.pathToANN2Nodes + "'");
        options.addOption("c", true, "coordinate for external point in format x:y:z");
        options.addOption("l", true, "minimum power level for internal points detection (default -100)");
        options.addOption("a", true, "analyze & learn data points from <directory>");
        options.addOption("P", true, "analyze & learn separation of data points from <directory>");
        options.addOption("T", true, "<directory> Test mode: get power levels from directory and calc coordinates for specific algorithm (-p option)");
        options.addOption("D", true, "<directory> dump directory power levels from directory");
        options.addOption("F", true, "analyze & learn flloors based on data points from <directory>");
        options.addOption("i", true, "maximum iterations for data learning");
        options.addOption("S", false, "use SVM for floors calculation");
        options.addOption("R", false, "use SVM RBF");
        options.addOption("N", true, "<floor number> use monitors only  floor");
        options.addOption("C", false, "allow use all monitors levels when -N option used");
        options.addOption("U", true, "<base ruckus api url> ");
        options.addOption("A", true, "<ruckus api key> ");
        options.addOption("V", true, "<ruckus api venue id> ");
        options.addOption("O", true, "<x_offset:x_map_size:y_offset:y_map_size> ruckus map offsets in [0..1] values");
        options.addOption("n", true, "number of threads for fetch data from monitors (default: " + Config.getConfig().monitorDataFetcherThreads + " threads)");
        // The description is built from the second raw argument at startup, so the help text shows
        // the actual default object ID once one is given.
        options.addOption("u", true, "Upload statistic objectID if different from " + (args.length > 1 ? args[1] : "<objectID>"));


        CommandLineParser cmdParser = new GnuParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine line;
        try {
            // A parse failure prints only the parser's message to stderr and ends the program
            // without printing usage.
            line = cmdParser.parse(options, args);
        } catch (ParseException e) {
            System.err.println( e.getMessage() );
            return;
        }
        // The flag is inverted: storing those MACs is the opt-in case, so without -I they are
        // skipped.
        Config.skipLocalMacs = !line.hasOption("I");
        Config.skipProbRequest = line.hasOption("J");
        Log.println(0, "" + (Config.skipProbRequest ? "Skip prob request" : "Prob request takes in account"));
        if (line.hasOption("d"))
            Config.debugMACAddress = line.getOptionValue("d");
        // Numeric options in this file share one pattern: a non-numeric value is logged and the
        // Config value already in place stays.
        if (line.hasOption("M")) {
            try {
                Config.max_records_to_sent = Integer.valueOf(line.getOptionValue("M"));
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("M").getDescription() + ") must be numeric\n use " + Config.max_records_to_sent +
                        " records");
            }
        }
        if (line.hasOption("o")) {
            try {
                Config.mongoDbPort = Integer.valueOf(line.getOptionValue("o"));
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("o").getDescription() + ") must be numeric");
            }
        }
        // Presence flags are assigned directly, so each is false whenever its flag is absent.
        Config.useSVM = line.hasOption("S");
        Config.useSVMRBF = line.hasOption("R");
        Config.mlFloorAllowAllMonitors = line.hasOption("C");
        if (line.hasOption("N")) {
            try {
                Config.mlFloorNumber = Integer.valueOf(line.getOptionValue("N"));
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("N").getDescription() + ") must be numeric");
            }
        }
        if (line.hasOption("k")) {
            Config.pathToANN2Nodes = line.getOptionValue("k");
        }
        // Position training runs before the server arguments are checked and before any network
        // access, and the program ends after it whatever the outcome.
        if (line.hasOption("a")) {
            String directory = line.getOptionValue("a");
            // Zero is passed on when -i is missing or not an integer (a stack trace is printed in
            // that case); what zero means is up to Trainer.
            int maxIterations = 0;
            if (line.hasOption("i")) {
                try {
                    maxIterations = Integer.parseInt(line.getOptionValue("i"));
                } catch (NumberFormatException exp) {
                    exp.printStackTrace();
                }
            }

            Trainer trainer = new Trainer(directory, maxIterations);
            if (trainer.train()) {
                // Name of the saved model: the training directory plus a timestamp plus the floor
                // filter, e.g. "dir/2000-01-01_03_15_00-floor-all" when -N is not given
                // (mlFloorNumber stays Integer.MIN_VALUE).
                String path = directory + "/" +
                        (new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()).toString()) +
                        "-floor-" + (Config.mlFloorNumber == Integer.MIN_VALUE ? "all" : Config.mlFloorNumber);
                if (trainer.save(path)) {
                    Log.println(1, "ANN saved to " + path);
                } else {
                    Log.println(1, "Can't save ANN to " + path);
                }

                // The model just written is loaded back under the name "test" and replayed over
                // the samples trainer.data holds, giving per-point match counts.
                Predictor predictor = new Predictor();
                predictor.load(path, "test");

                for (Trainer.MapDataPoint mapPoint : trainer.data.keySet()) {
                    ArrayList<ArrayList<Record>> pointData = trainer.data.get(mapPoint);
                    int ok = 0;
                    int fail = 0;
                    for (ArrayList<Record> sample : pointData) {
                        Predictor.PredictedPoint predictedPoint = predictor.predict(sample, false);
                        // Null predictions are skipped yet still counted in pointData.size(), so
                        // ok plus fail can be less than the total in the report line.
                        if (predictedPoint == null)
                            continue;
                        if (predictedPoint.isSamePlace(mapPoint.point)) {
                            ok++;
                        } else {
                            fail++;
                            Log.println(1, mapPoint + " ==> " + predictedPoint);
                        }
                    }
                    Log.println(1, "Point " + mapPoint + " has " + ok + ":" + fail +
                            " of " + pointData.size() + " predictions");
                }
            } else {
                Log.println(1, "Error: training failed");
            }
            return;
        }

        // The value must match a CalcPositionMode constant name exactly; Enum.valueOf throws for
        // anything else, the error is logged, and the program ends instead of keeping the default
        // mode.
        if (line.hasOption("p")) {
            String value = line.getOptionValue("p");
            Config.CalcPositionMode mode = null;
            try {
                mode = Enum.valueOf(Config.CalcPositionMode.class, value);
            } catch (IllegalArgumentException exp) {
                Log.println(0, "Error: wrong mode '" + value + "' expected " + exp.getMessage());
            }
            if (mode == null) {
                Log.println(0, "Error: wrong mode '" + value + "' expected " + Arrays.toString(Config.getCalcPositionModeNames()));
                return;
            }
            Config.currentMode = mode;
        }

        if (line.hasOption("f")) {
            String value = line.getOptionValue("f");
            try {
                Config.factor = Double.parseDouble(value);
            } catch (NumberFormatException exp) {
                Log.println(0, "Error wrong factor value: '" + value +
                        "' use " + Config.factor);
            }
        }

        if (line.hasOption("s")) {
            try {
                StationPositionApproximation.maxQueueSize = Integer.valueOf(line.getOptionValue("s"));
                // Keeps minQueueSize no larger than maxQueueSize: if minQueueSize were 5 and -s 3
                // were given, both end up 3.
                if (StationPositionApproximation.minQueueSize > StationPositionApproximation.maxQueueSize)
                    StationPositionApproximation.minQueueSize = StationPositionApproximation.maxQueueSize;
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("s").getDescription() + ") must be numeric");
            }
        }

        // Server host and object ID are read positionally from args[0] and args[1], so they must
        // come before any option; the length check counts raw tokens, options included.
        if (args.length < 2) {
            formatter.printHelp( "<path to java7> -jar IndoorRouteServer.jar <server ip> <objectID> ", options, true );
            return;
        }

        Config.getConfig().setServerHost(args[0], args[1]);

        MonitorManager monitorManager = new MonitorManager();
        // With -u, statistics go to a different object ID while args[1] is still the one given to
        // setServerHost.
        String uploadObjectID = line.hasOption("u") ? line.getOptionValue("u") : args[1];
        DataUploader dataUploader = new DataUploader(Config.getConfig().apiServerHost, uploadObjectID);
        PushesSender pushesSender = new PushesSender();
        // Final so the anonymous signal handler can use it; the handler walks this same list, so a
        // worker added later in RuckusSPoTAPIWorker mode is stopped too.
        final ArrayList<AbstractBackgroundWorker> listWorkers = new ArrayList<>();
        listWorkers.add(pushesSender);
        // The samples server exists only when a debug MAC is given; every later use checks for
        // null.
        final SamplesCreateServer samplesCreateServer = Config.debugMACAddress != null ? new SamplesCreateServer(): null;

        // Stop handler for INT, ABRT and TERM: stops every listed worker, the uploader, the
        // monitor manager and the samples server if present, then sets stopped so the startup loop
        // exits.
        SignalHandler stopSignalHandler = new SignalHandler() {
            @Override
            public void handle(Signal sig) {
                Log.println(1, "got signal " + sig.getName());
                for (AbstractBackgroundWorker worker : listWorkers) {
                    worker.stopWorker();
                }
                dataUploader.stop();
                monitorManager.stopMonitor();
                if (samplesCreateServer != null)
                    samplesCreateServer.stop();
                stopped = true;
            }
        };
        // USR1 only asks the uploader for an immediate dump; nothing is stopped.
        SignalHandler dumpSignalHandler = new SignalHandler() {
            @Override
            public void handle(Signal sig) {
                Log.println(1, "got signal " + sig.getName());
                dataUploader.forceDump();
            }
        };
        // Signal.handle throws IllegalArgumentException for a signal name the platform doesn't
        // know, so USR1 is optional; INT, ABRT and TERM are registered without that guard.
        try {
            Signal.handle(new Signal("USR1"), dumpSignalHandler);
        } catch(IllegalArgumentException ex) {
            Log.println(0, "SIGNAL USR1 not enabled on this system, so force data dumping ability will be disabled");
        }
        Signal.handle(new Signal("INT"), stopSignalHandler);
        Signal.handle(new Signal("ABRT"), stopSignalHandler);
        Signal.handle(new Signal("TERM"), stopSignalHandler);

        // Retries the configuration fetch once a second until it succeeds or a stop signal
        // arrives; on success the ConfigFetcher itself serves as the monitor point collection for
        // every mode below.
        IMonitorPointsCollection pointsCollection = null;
        ConfigFetcher configFetcher = new ConfigFetcher();
        while(pointsCollection == null && !stopped) {
            boolean isConfigFetched = pointsCollection != null || configFetcher.getConfig(Config.getConfig().apiServerHost, true);
            if (isConfigFetched) {
                pointsCollection = configFetcher;
                break;
            }
            Log.println(0, "Can't get config from server " + Config.getConfig().apiServerHost +
                    Config.apiGetConfig +
                    "\nExiting...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException exp) {
                // Restores the interrupt flag rather than discarding it.
                Thread.currentThread().interrupt();
            }
        }

        // Null here only when a stop signal ended the retries before a configuration was fetched.
        if (pointsCollection == null)
            return;

        // Options from here on are applied only after the configuration fetch; -x sets both the
        // fetch timeout and the monitor socket timeout to the same millisecond value.
        if (line.hasOption("x")) {
            try {
                Config.getConfig().fetchDataTimeout = Integer.valueOf(line.getOptionValue("x"));
                Config.getConfig().monitorSocketTimeout = Config.getConfig().fetchDataTimeout;
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("x").getDescription() + ") must be numeric");
            }
        }

        // Parsing and validation of -l and -c are left to Config helpers, which write into the
        // shared Config instance.
        if (line.hasOption("l")) {
            String val = line.getOptionValue("l");
            Config.parseMinimumLevel(Config.getConfig(), val);
        }
        if (line.hasOption("c")) {
            String val = line.getOptionValue("c");
            Config.parseExternalPoint(Config.getConfig(), val);
        }

        if (line.hasOption("n")) {
            try {
                Config.getConfig().monitorDataFetcherThreads = Integer.valueOf(line.getOptionValue("n"));
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("n").getDescription() + ") must be numeric");
            }
            Log.println(0, "Use Config.monitorDataFetcherThreads=" + Config.getConfig().monitorDataFetcherThreads);
        }

        // A TTL above zero also switches the replay test to BufferedRecordsCache and adds a pause
        // after each sample.
        if (line.hasOption("b")) {
            try {
                Config.monitorPointBufferTTL = Integer.valueOf(line.getOptionValue("b"));
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("b").getDescription() + ") must be numeric");
            }
        }
        Log.println(0, "Use Config.monitorPointBufferTTL=" + Config.monitorPointBufferTTL);

        // Only the exact lowercase words avg, min and max are accepted; anything else is logged
        // and the current strategy stays.
        if (line.hasOption("y")) {
            String optionValue = line.getOptionValue("y");
            if ("avg".equals(optionValue))
                Config.monitorBufferStrategy = Config.MonitorBufferStrategy.AVERAGING;
            else if ("min".equals(optionValue))
                Config.monitorBufferStrategy = Config.MonitorBufferStrategy.MIN;
            else if ("max".equals(optionValue))
                Config.monitorBufferStrategy = Config.MonitorBufferStrategy.MAX;
            else
                Log.println(0, "Error: option(" +
                        options.getOption("y").getDescription() + ") must 'avg' or 'min' or 'max'");
        }

        if (line.hasOption("t")) {
            try {
                Config.getConfig().fetchMaxLastPacketSeconds = Integer.valueOf(line.getOptionValue("t"));
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("t").getDescription() + ") must be numeric");
            }
        }
        Log.println(0, "Use Config.fetchMaxLastPacketSeconds=" + Config.getConfig().fetchMaxLastPacketSeconds);

        if (line.hasOption("m")) {
            try {
                Config.getConfig().fetchMaxStrongestMonitors = Integer.valueOf(line.getOptionValue("m"));
            } catch (NumberFormatException exp) {
                Log.println(0, "Error: option(" +
                        options.getOption("m").getDescription() + ") must be numeric");
            }
        }
        Log.println(0, "Use Config.fetchMaxStrongestMonitors=" + Config.getConfig().fetchMaxStrongestMonitors);

        Config.isGraphEdgesApproximationEnabledByDefault = line.hasOption("g");
        Config.isRawDataSave = line.hasOption("r");
        Log.println(0, "Use Config.isGraphEdgesApproximationEnabled=" + Config.isGraphEdgesApproximationEnabledByDefault);
        Log.println(0, "Use Config.isRawDataSave=" + Config.isRawDataSave);
        Log.println(0, "Use " + Config.currentMode + " position calculation algorithm");
        if (Config.currentMode == Config.CalcPositionMode.Node)
            Log.println(0, "Use Config.factor=" + Config.factor);
        Log.println(0, "Use Config.getConfig().isPointsApproximationEnabled=" + Config.getConfig().isPointsApproximationEnabled);
        Log.println(0, "Use packet analizator =" + Config.getConfig().isPacketAnalyzeEnabled);
        // Logs the weight w of each monitor point known after the configuration fetch.
        for (String ip : pointsCollection.getPointsAddresses()) {
            Log.println(0, "Weight of monitor point(" + ip + "): " + pointsCollection.getPointByAddress(ip).w);
        }

        // Separator training: trains and saves a separator model, then scores it, together with
        // the EuristicSeparator heuristic, against a fresh parse of the same directory, writing
        // per-sample detail to filter_train_log.txt in the working directory.
        if (line.hasOption("P")) {
            String directory = line.getOptionValue("P");
            int maxIterations = 0;
            if (line.hasOption("i")) {
                try {
                    maxIterations = Integer.parseInt(line.getOptionValue("i"));
                } catch (NumberFormatException exp) {
                    exp.printStackTrace();
                }
            }

            SeparatorTrainer trainer = new SeparatorTrainer(directory, maxIterations, pointsCollection);
            if (trainer.train()) {
                String path = directory + "/" +
                        (new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()).toString()) +
                        "-floor-" + (Config.mlFloorNumber == Integer.MIN_VALUE ? "all" : Config.mlFloorNumber);
                if (trainer.save(path)) {
                    Log.println(1, "ANN saved to " + path);
                } else {
                    Log.println(1, "Can't save ANN to " + path);
                }

                SeparatorPredictor predictor = new SeparatorPredictor();
                // Built from the trainer before that variable is reassigned below, so it works
                // from the trained instance.
                EuristicSeparator euristic3Separator = new EuristicSeparator(trainer);
                predictor.load(path, "test");

                PrintWriter filterTrainLog;
                try {
                    // Opening with false truncates any earlier log; the writer is buffered, so the
                    // file is complete only after the close at the end of this mode.
                    FileWriter fileWriter = new FileWriter("filter_train_log.txt", false);
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    filterTrainLog = new PrintWriter(bufferedWriter);
                } catch (IOException exp) {
                    exp.printStackTrace();
                    filterTrainLog = null;
                    return;
                }

                // Keeps the trained data as a fallback; a successful parse by a new trainer of the
                // same directory replaces it as the test set.
                LinkedHashMap<Integer, ArrayList<ArrayList<Record>>> pointData = trainer.data;
                // test data collection
                trainer = new SeparatorTrainer(directory, maxIterations, pointsCollection);
                if (trainer.parseDirectory()) {
                    pointData = trainer.data;
                }

                for (Integer mapPoint : pointData.keySet()) {
                    ArrayList<ArrayList<Record>> dataRecords = pointData.get(mapPoint);
                    long startTime = System.currentTimeMillis();
                    Log.println(1, "+++++++++: ");
                    HashSet<String> filter = predictor.filter.get(mapPoint);
                    Log.println(0, "+++++++++ filter: " + mapPoint + " " + filter);
                    filterTrainLog.println("+++++++++ filter: " + filter);
                    // ok and fail score the model against the class; hitRight, hitWrong and
                    // hitZero split the model's failures by the heuristic's answer; algSuccess,
                    // algFail and mapCodeNotSure score the heuristic; predictionZero and
                    // predictionOne split its unsure cases by whether the model was right; the
                    // integral counts score only where both agree.
                    int fail = 0;
                    float maxFailWeight = 0;
                    float avgFailWeight = 0;
                    int ok = 0;
                    int hitRight = 0;
                    int hitWrong = 0;
                    int hitZero = 0;
                    int algSuccess = 0;
                    int algFail = 0;
                    int mapCodeNotSure = 0;
                    int predictionZero = 0;
                    int predictionOne = 0;
                    int integralRight = 0;
                    int integralWrong = 0;
                    int integralNotSure = 0;
                    for (ArrayList<Record> sample : dataRecords) {
                        FloorPredictor.PredictedFloor predictedFloor = predictor.predict(sample, false);
                        predictor.getFilter(sample, false);
                        HashMap<Integer, CntHolder> monitors2 = new HashMap<Integer, CntHolder>();
                        // Sorts the sample in place with the monitor records comparator before the
                        // heuristic reads it; the model has already seen it in its parsed order,
                        // and the stored sample stays sorted afterwards.
                        Collections.sort(sample, MonitorManager.recordsComparator);
                        int prediction = euristic3Separator.predict(sample, filterTrainLog, mapPoint);
                        // Integer.MIN_VALUE is the heuristic's not-sure answer; any other value is
                        // a class key.
                        if (prediction == Integer.MIN_VALUE) {
                            mapCodeNotSure++;
                            String s = " sec fail";
                            if (predictedFloor != null && mapPoint.intValue() == predictedFloor.floor) {
                                predictionZero++;
                                s = " sec success";
                            } else predictionOne++;

                            filterTrainLog.println("==============:  -> not surred " + s);

                        } else {
                            // Comparing an int with an Integer unboxes it, so this is a numeric
                            // test, not an identity test.
                            if (prediction == mapPoint) {
                                filterTrainLog.println("==============: max: -> success");
                                algSuccess++;
                            } else {
                                filterTrainLog.println("==============:  -> fail");
                                algFail++;
                                for (Integer mon : monitors2.keySet()) {
                                    CntHolder monitorInfo2 = monitors2.get(mon);
                                    filterTrainLog.println("> " + mon +
                                            " cnt: " + monitorInfo2.cnt +
                                            "; p: " + monitorInfo2.power +
                                            "; ap: " + monitorInfo2.avg_power);
                                }
                                filterTrainLog.println("==============: got " + prediction + " insteadof " + mapPoint);
                                filterTrainLog.println("+++++++++ filter: " + mapPoint + " " + euristic3Separator.testFilters.get(mapPoint));
                                filterTrainLog.println("+++++++++ filter: " + euristic3Separator.getOpposite(mapPoint) + " " + euristic3Separator.testFilters.get(euristic3Separator.getOpposite(mapPoint)));
                                // Marks each record +++ when its monitor is in this class's test
                                // filter, --- when it is in the opposite class's filter, and ???
                                // when it is in neither.
                                for (Record r : sample) {
                                    Integer mac_pref = euristic3Separator.filters.get(r.mMonitorID);
                                    if (euristic3Separator.testFilters.get(mapPoint).contains(r.mMonitorID))
                                        filterTrainLog.println("+++" + r.toString());
                                    else if (euristic3Separator.testFilters.get(euristic3Separator.getOpposite(mapPoint)).contains(r.mMonitorID))
                                        filterTrainLog.println("---" + r.toString());
                                    else
                                        filterTrainLog.println("???" + r.toString());
                                }
                            }
                        }
                        // A missing model prediction, or a heuristic answer that differs from it,
                        // counts as not sure; only when both give the same class is the result
                        // scored right or wrong.
                        if (predictedFloor == null || prediction != predictedFloor.floor) {
                            integralNotSure++;
                        } else {
                            if(prediction ==  mapPoint)
                                integralRight++;
                            else
                                integralWrong++;
                        }
                        // Model scoring below skips null predictions, while the heuristic counts
                        // above already include those samples.
                        if (predictedFloor == null)
                            continue;
                        if (mapPoint.intValue() == predictedFloor.floor) {
                            ok++;
                        } else {
                            fail++;
                            if (predictedFloor.weight > maxFailWeight)
                                maxFailWeight = predictedFloor.weight;
                            avgFailWeight += predictedFloor.weight;
                            if (prediction == mapPoint)
                                hitRight++;
                            else if (prediction == Integer.MIN_VALUE)
                                hitZero++;
                            else
                                hitWrong++;
                        }
                    }

                    long delay = System.currentTimeMillis() - startTime;
                    // The average divides by fail; with no fails, the float division 0f/0 prints
                    // NaN.
                    Log.println(1, "class " + mapPoint + " has maxFailWeight: " + maxFailWeight
                            + " averageFailWight: " + avgFailWeight / fail);
                    Log.println(1, "class " + mapPoint + " has " + ok + ":" + fail +
                            " of " + dataRecords.size() + " predictions in " + delay + " ms (" + ((float) delay / dataRecords.size()) + ") (S:" + hitRight + ":" + hitWrong + " HZ: " + hitZero);
                    Log.println(1, "class " + mapPoint + " has " + algSuccess + ":" + algFail +
                            " (not surred " + mapCodeNotSure + "(" + predictionZero + ":" + predictionOne + ")) of " + dataRecords.size() + " alg predictions");
                    Log.println(1, "class " + mapPoint + " has " + integralRight + ":" + integralWrong +
                            " (not surred " + integralNotSure + " of " + dataRecords.size() + " integral predictions");
                }
                filterTrainLog.close();
            } else {
                Log.println(1, "Error: training failed");
            }
            return;
        }


        // Floor training follows the same flow as -a with FloorTrainer and FloorPredictor,
        // reporting per floor the ok:fail count and average milliseconds per sample; null
        // predictions are skipped but counted in the total.
        if (line.hasOption("F")) {
            String directory = line.getOptionValue("F");
            int maxIterations = 0;
            if (line.hasOption("i")) {
                try {
                    maxIterations = Integer.parseInt(line.getOptionValue("i"));
                } catch (NumberFormatException exp) {
                    exp.printStackTrace();
                }
            }

            FloorTrainer trainer = new FloorTrainer(directory, maxIterations, pointsCollection);
            if (trainer.train()) {
                String path = directory + "/" +
                        (new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss").format(new Date()).toString()) +
                        "-floor-" + (Config.mlFloorNumber == Integer.MIN_VALUE ? "all" : Config.mlFloorNumber);
                if (trainer.save(path)) {
                    Log.println(1, "ANN saved to " + path);
                } else {
                    Log.println(1, "Can't save ANN to " + path);
                }

                FloorPredictor predictor = new FloorPredictor();
                predictor.load(path, "test");

                for (Integer mapPoint : trainer.data.keySet()) {
                    ArrayList<ArrayList<Record>> pointData = trainer.data.get(mapPoint);
                    long startTime = System.currentTimeMillis();
                    int ok = 0;
                    int fail = 0;
                    for (ArrayList<Record> sample : pointData) {
                        FloorPredictor.PredictedFloor predictedFloor = predictor.predict(sample, false);
                        if (predictedFloor == null)
                            continue;
                        if (mapPoint.intValue() == predictedFloor.floor) {
                            ok++;
                        } else {
                            fail++;
                        }
                    }
                    long delay = System.currentTimeMillis() - startTime;
                    Log.println(1, "Floor " + mapPoint + " has " + ok + ":" + fail +
                            " of " + pointData.size() + " predictions in " + delay + " ms (" + ((float) delay / pointData.size()) + ")");
                }
            } else {
                Log.println(1, "Error: training failed");
            }
            return;
        }

        // Dump mode parses the directory without training and reports per-floor monitor statistics
        // and the result of a fixed two-group separator test.
        if (line.hasOption("D")) {
            String directory = line.getOptionValue("D");
            FloorTrainer trainer = new FloorTrainer(directory, 0, pointsCollection);
            if (!trainer.parseDirectory()) {
                Log.println(0, "Can't read directory '" + directory + "'");
                return;
            }
            HashMap<Integer, HashMap<String, CntHolder>> stat = new HashMap<Integer, HashMap<String, CntHolder>>();

            // For each floor key and monitor ID, collects how many records were seen and the
            // strongest power level among them.
            for (Integer floor : trainer.data.keySet()) {
                HashMap<String, CntHolder> info = new HashMap<String, CntHolder>();
                stat.put(floor, info);
                ArrayList<ArrayList<Record>> floorData = trainer.data.get(floor);
                for (ArrayList<Record> sample : floorData) {
                    Collections.sort(sample, MonitorManager.recordsComparator);
                    for (Record r : sample) {
                        CntHolder h = info.get(r.mMonitorID);
                        if (h == null) {
                            h = new CntHolder();
                            info.put(r.mMonitorID, h);
                        }
                        h.cnt++;
                        if (h.max_power < r.mPowerLevel)
                            h.max_power = r.mPowerLevel;
                    }
                }
            }

            FTPointsFilter ftPointsFilter = new FTPointsFilter(pointsCollection);
            // Every sample of every floor is expected to land in group 2 whatever its floor key,
            // so any other group counts as a fail; Integer.MIN_VALUE counts as unknown, not as a
            // fail.
            FTPointsFilter.FTPointSeparator separator = ftPointsFilter.makeTestSeparatorHUP_2Floor();
            int unknown = 0;
            int fail = 0;
            int testCnt = 0;

            for (Iterator<Map.Entry<Integer,  ArrayList<ArrayList<Record>>>> iterator = trainer.data.entrySet().iterator();
                 iterator.hasNext(); ) {
                Map.Entry<Integer,  ArrayList<ArrayList<Record>>> entry = iterator.next();
                for (ArrayList<Record> sample : entry.getValue()) {
                    // Samples with fewer than six records are left out of testCnt as well.
                    if (sample.size() < 6)
                        // skip dirty data
                        continue;
                    testCnt++;
                    int isFirst = separator.getWinnerGroup(sample, false);
                    if (isFirst == Integer.MIN_VALUE)
                        unknown++;
                    else if (isFirst != 2) {
                        fail++;
                    }
                }
            }
            Log.println(0, "Separate fail " + fail + " of " + testCnt + " (unknown: " + unknown + ")");

            // Lists monitors heard on a floor other than their own. Only monitors whose strongest
            // level is -40 or above count (-35 kept, -55 skipped), and a monitor's own floor is
            // its z truncated to int. Each one is printed as a json> line and again beside its
            // strongest level on its own floor, or unknown when that floor has no record of it.
            for (Integer floor : stat.keySet()) {
                Log.println(0, "=====================================");
                Log.println(0, "Floor: " + floor);
                HashMap<String, CntHolder> info = stat.get(floor);
                for (String address : info.keySet()) {
                    if (info.get(address).max_power < -40)
                        continue;
                    MonitorPoint monitorPoint = pointsCollection.getPointByAddress(address);
                    if (monitorPoint == null) {
                        Log.println(0, "point " + address + " not found in collection");
                        continue;

                    }
                    int right_floor = (int)pointsCollection.getPointByAddress(address).z;
                    if (right_floor != floor) {
                        CntHolder floor1_level = null;
                        if (stat.containsKey(right_floor))
                            floor1_level = stat.get(right_floor).get(address);
                        Log.println(0, "json>,{\"p\":\"" + address + "\",\"l\":" + info.get(address).max_power + "}");
                        Log.println(0, "   " + (right_floor != floor ? ">" : " ") + address + " : " + info.get(address).max_power + " power on right floor " + (floor1_level != null ? floor1_level.max_power : "unknown"));
                    }
                }
            }

            return;
        }

        // Test mode: runs one fixed trilateration case against an in-memory collection, then
        // replays recorded samples through the configured position pipeline and counts floor
        // mismatches.
        if (line.hasOption("T")) {
            // Only getPointByAddress returns data: four points built on first call with coordinate
            // values 0 and 10 and a last constructor argument of 1; size reports 4, and the other
            // members return null or false.
            IMonitorPointsCollection mockMonitorPointsCollection = new IMonitorPointsCollection() {
                HashMap<String, MonitorPoint> points = null;
                @Override
                public MonitorPoint getPointByAddress(String address) {
                    if (points == null) {
                        points = new HashMap<String, MonitorPoint>(4);
                        MonitorPoint monitorPoint = new MonitorPoint("172.16.1.1", 0, 0, 1);
                        points.put(monitorPoint.address, monitorPoint);
                        monitorPoint = new MonitorPoint("172.16.1.2", 0, 10, 1);
                        points.put(monitorPoint.address, monitorPoint);
                        monitorPoint = new MonitorPoint("172.16.1.3", 10, 0, 1);
                        points.put(monitorPoint.address, monitorPoint);
                        monitorPoint = new MonitorPoint("172.16.1.4", 10, 10, 1);
                        points.put(monitorPoint.address, monitorPoint);
                    }
                    return points.get(address);
                }

                @Override
                public Set<String> getPointsAddresses() {
                    return null;
                }

                @Override
                public Set<RouteNode> getNodes() {
                    return null;
                }

                @Override
                public Set<Wall> getWalls() {
                    return null;
                }

                @Override
                public int size() {
                    return 4;
                }

                @Override
                public boolean updateCollection() {
                    return false;
                }
            };

            Trilateration trilateration = new Trilateration(mockMonitorPointsCollection);

            // Four records for the fixed addresses: the strongest, -40, for the first and -70 for
            // the last two.
            ArrayList<Record> recs = new ArrayList<Record>();
            recs.add(new Record("172.16.1.1", "", -40, "", 0, 0, ""));
            recs.add(new Record("172.16.1.2", "", -55, "", 0, 0, ""));
            recs.add(new Record("172.16.1.3", "", -70, "", 0, 0, ""));
            recs.add(new Record("172.16.1.4", "", -70, "", 0, 0, ""));

            trilateration.calcXY(new IRPoint(0d, 0d, 0d), recs);

            String directory = line.getOptionValue("T");
            // The samples come from a FloorTrainer parse keyed by floor, so each sample has a
            // known expected floor.
            FloorTrainer trainer = new FloorTrainer(directory, 0, pointsCollection);
            if (!trainer.parseDirectory()) {
                Log.println(0, "Can't read directory '" + directory + "'");
                return;
            }
            IPointCoordinatesApproximation approximation = Config.createApproximator(pointsCollection);
            WifiStation wifiStation = new WifiStation();
            // All samples are injected under this one MAC, the debug MAC when given, so the cache
            // and the station state are shared from sample to sample.
            final String macAdr = Config.debugMACAddress != null ? Config.debugMACAddress : "11:11:11:11:11:11";
            final long startTime = System.currentTimeMillis();
            HashMap<Integer, CntHolder> mismatched = new HashMap<Integer, CntHolder>();
            IRecordsCache ruckusRecordsCache = Config.monitorPointBufferTTL > 0 ? new BufferedRecordsCache() : new RecordsCache();
            ruckusRecordsCache = Config.monitorPointBufferTTL > 0 ? new BufferedRecordsCache() : new RecordsCache();
            long startBadTime = 0;
            long maxBadPeriod = 0;
            int cnt = 0;
            int samples_cnt = 0;
            int floor_fails = 0;
            for(Integer floor: trainer.data.keySet()) {
                for (ArrayList<Record> sample : trainer.data.get(floor)) {
                    samples_cnt++;
                    wifiStation.reset();
                    // A sample with fewer records than fetchMaxStrongestMonitors is counted as bad
                    // and skipped. The first such sample opens a bad period at its recvTime, and
                    // the next good one closes it: bad from 1000 and good at 4000 gives 3000,
                    // which replaces maxBadPeriod if larger.
                    if (sample.size() < Config.getConfig().fetchMaxStrongestMonitors) {
                        cnt++;
                        startBadTime = startBadTime == 0 ? sample.get(0).recvTime : startBadTime;
                        continue;
                    }
                    if (startBadTime > 0) {
                        long l = sample.get(0).recvTime - startBadTime;
                        if (l > maxBadPeriod) maxBadPeriod = l;
                        startBadTime = 0;
                    }
                    // All records of one sample go into the cache with the same currentTime value.
                    long currentTime = System.currentTimeMillis();
                    for (Record record : sample) {
                        // fake records injection
                        ruckusRecordsCache.put(macAdr, new Record(record, currentTime));
                    }
                    // closeCache(true) before the read and closeCache(false) after the sample
                    // bracket each replay step; the record array for the MAC is read between them.
                    ruckusRecordsCache.closeCache(true);
                    RecordsArray records = ruckusRecordsCache.get(macAdr);
                    if (approximation.calcPosition(macAdr, wifiStation, records)) {
                        // The floor is taken as the truncated z right after calcPosition and
                        // checked again on z after approximatePointCoordinates, so the two
                        // mismatch counts can differ.
                        int calcFloor = (int)wifiStation.z;
                        if (approximation.approximatePointCoordinates(wifiStation)) {
                            if (Config.debugMACAddress != null) {
                                try {
                                    // Coordinates are scaled by coordinateMaxValue and truncated
                                    // (x 0.256 with a max of 1000 sends 256), while z is only
                                    // truncated; each send is followed by a one-second pause.
                                    String getSendParamsStr = "https://" + Config.getConfig().apiServerHost + Config.apiVersion +
                                            "setPos" + Config.apiID + "&mac=" + macAdr + "&x=" + (int)(wifiStation.x * Config.getConfig().coordinateMaxValue) +
                                            "&y=" + (int)(wifiStation.y * Config.getConfig().coordinateMaxValue) +
                                            "&z=" + (int)wifiStation.z + "&r=" + (int)(wifiStation.r * Config.getConfig().coordinateMaxValue);
                                    // The connection is disconnected in finally even when reading
                                    // the response code throws; a non-200 status is only logged.
                                    HttpURLConnection conn = (HttpURLConnection)new URL(getSendParamsStr).openConnection();
                                    try {
                                        conn.setConnectTimeout(Config.getConfig().httpTimeout);
                                        conn.setReadTimeout(Config.getConfig().httpTimeout);
                                        conn.setRequestMethod("GET");
                                        int httpStatus = conn.getResponseCode();
                                        if (httpStatus != 200)
                                            Log.println(0, "+++ Config setPos server return " + httpStatus);
                                    } finally {
                                        conn.disconnect();
                                    }
                                    Thread.sleep(1000);
                                } catch (MalformedURLException exp) {
                                    exp.printStackTrace();
                                } catch (ProtocolException exp) {
                                    exp.printStackTrace();
                                } catch (IOException exp) {
                                    exp.printStackTrace();
                                } catch (InterruptedException exp) {
                                    exp.printStackTrace();
                                }
                            }

                            if (calcFloor != floor) {
                                Log.println(0, "Err!!! got: " + calcFloor + " exp: " + floor + "  " + sample);
                                Log.println(0, "" + records);
                                CntHolder h = mismatched.get(floor);
                                if (h == null) {
                                    h = new CntHolder();
                                    mismatched.put(floor, h);
                                }
                                h.cnt++;
                            }
                            if (wifiStation.z != floor) {
                                Log.println(0, "florr missmatch!!!! got: " + wifiStation.z + " exp: " + floor);
                                floor_fails++;
                            }
                        }
                    }
                    // With buffering on, pauses a fifth of the TTL after each sample, so a TTL of
                    // 5000 gives a 1000 ms sleep.
                    ruckusRecordsCache.closeCache(false);
                    if (Config.monitorPointBufferTTL > 0) {
                        try {
                            Thread.sleep(Config.monitorPointBufferTTL/5);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // bad recs counts the skipped short samples and floor failed counts the
            // post-approximation z mismatches, while the per-floor list below counts mismatches of
            // the floor read right after calcPosition.
            Log.println(0, "Done " + samples_cnt + "(bad recs: " + cnt + "; max bad period: "+maxBadPeriod+") in " +
                    (System.currentTimeMillis() - startTime) + " msec; floor failed = " + floor_fails);

            for (Integer floor: mismatched.keySet()) {
                Log.println(0, "Floor " + floor + " fails " + mismatched.get(floor).cnt);
            }
            return;
        }

        RuckusSPoTAPIWorker ruckusWorker = null;
        // Live mode chooses its data source by calculation mode: RuckusSPoTAPIWorker mode starts
        // the API worker, and every other mode starts MonitorManager on the fetched collection.
        if (Config.currentMode == Config.CalcPositionMode.Ruckus) {
            if (line.hasOption("O")) {
                String val = line.getOptionValue("O");
                String[] parts = val.split(":");
                // A wrong part count is only logged; with fewer than four parts the missing values
                // keep their defaults.
                if (parts.length != 4)
                    Log.println(0, "Wrong offsets  " + val);
                // Offsets default to 0 and sizes to 1; values parse in the order x_offset,
                // x_map_size, y_offset, y_map_size, and a failure keeps what parsed before it
                // (0.1:0.8:abc:0.9 gives 0.1, 0.8, 0 and 1); all four static fields are then
                // overwritten.
                double x_offset =0, y_offset=0, x_map_size=1, y_map_size=1;
                try {
                    x_offset = Double.valueOf(parts[0]);
                    x_map_size = Double.valueOf(parts[1]);
                    y_offset = Double.valueOf(parts[2]);
                    y_map_size = Double.valueOf(parts[3]);
                } catch (NumberFormatException | ArrayIndexOutOfBoundsException exp) {
                    Log.println(0, "Error: parts of (" + val + ") must be numeric");
                }
                RuckusSPoTAPIWorker.X_OFFSET = x_offset;
                RuckusSPoTAPIWorker.Y_OFFSET = y_offset;
                RuckusSPoTAPIWorker.X_MAP_SIZE = x_map_size;
                RuckusSPoTAPIWorker.Y_MAP_SIZE = y_map_size;
            }
            Log.println(0, "Using offsets for ruckus map: X_OFFSET=" + RuckusSPoTAPIWorker.X_OFFSET +
                    "; X_MAP_SIZE=" + RuckusSPoTAPIWorker.X_MAP_SIZE +
                    "; Y_OFFSET=" + RuckusSPoTAPIWorker.Y_OFFSET +
                    "; Y_MAP_SIZE=" + RuckusSPoTAPIWorker.Y_MAP_SIZE);
            RuckusSPoTAPIWorker.RUCKUS_BASE_API_URL = line.getOptionValue("U");
            RuckusSPoTAPIWorker.RUCKUS_API_KEY = line.getOptionValue("A");
            RuckusSPoTAPIWorker.RUCKUS_VENUE_ID = line.getOptionValue("V");
            // -U, -A and -V are all required in this mode; with any of them missing, main ends
            // before any worker or the uploader starts.
            if (RuckusSPoTAPIWorker.RUCKUS_API_KEY == null ||
                    RuckusSPoTAPIWorker.RUCKUS_BASE_API_URL == null ||
                    RuckusSPoTAPIWorker.RUCKUS_VENUE_ID == null) {
                Log.println(0, "For Ruckus mode must be defined ruckus api url + api key + venue id ");
                return;
            }
            ruckusWorker = new RuckusSPoTAPIWorker(pointsCollection);
            // Added to listWorkers so that a stop signal and the shutdown wait below also cover
            // it.
            listWorkers.add(ruckusWorker);
            ruckusWorker.startWorker(true);
        } else
            monitorManager.startMonitor(true, pointsCollection);

        // The uploader, the pushes sender and the optional samples server start only after the
        // data source is running.
        dataUploader.start(pointsCollection);

        pushesSender.startWorker(true);

        if (samplesCreateServer != null)
            samplesCreateServer.start(pointsCollection);

        // Main blocks here: on the API worker through waitWorker(0), otherwise until another
        // thread notifies monitorManager.
        if (ruckusWorker != null) {
            ruckusWorker.waitWorker(0);
        } else {
            synchronized(monitorManager) {
                try {
                    monitorManager.wait();
                } catch (InterruptedException exp) {
                    exp.printStackTrace();
                }
            }
        }
        // Shutdown waits on each unfinished worker and then on the uploader, each wait bounded by
        // maxThreadShutdownTimeout, before the database connection is closed.
        for (AbstractBackgroundWorker worker: listWorkers) {
            if (!worker.isWorkerFinished())
                worker.waitWorker(Config.getConfig().maxThreadShutdownTimeout);
        }

        if (!dataUploader.isFinished()) {
            synchronized (dataUploader) {
                try {
                    dataUploader.wait(Config.getConfig().maxThreadShutdownTimeout);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }

        DatabaseManager.getInstance().closeConnection();
        Log.println(1, "main done");
    }

}
