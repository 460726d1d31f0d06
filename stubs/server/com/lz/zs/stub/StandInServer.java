// Stand-in for the brokers' servers (attestation, quotes, news, options trade, stock trade, futures
// trade) and the monitoring agent's collector, all on 127.0.0.1. One market and one set of books,
// seeded from stubs/server/standin-data.txt, serve every role.
package com.lz.zs.stub;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/**
 * Start with {@link #start(Ports, StandInData, long, int, LongSupplier)}; port 0 takes a free port.
 * The market's seed, the walk's step and the clock are settings, so equal settings give equal prices.
 */
public final class StandInServer {
    /** the ports the app's assets name */
    public static final int ATTESTATION = 17001, QUOTES = 17002, NEWS = 17003, OPTIONS = 17004, STOCKS = 17005,
            FUTURES = 17006, COLLECTOR = 17080;

    /** the ports to listen on; 0 is any free port */
    public static final class Ports {
        public int attestation = ATTESTATION, quotes = QUOTES, news = NEWS, options = OPTIONS, stocks = STOCKS,
                futures = FUTURES, collector = COLLECTOR;

        /** every port a free one */
        public static Ports free() {
            Ports p = new Ports();
            p.attestation = p.quotes = p.news = p.options = p.stocks = p.futures = p.collector = 0;
            return p;
        }
    }

    private final List<FrameServer> servers = new ArrayList<FrameServer>();
    private final ScheduledExecutorService ticker = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in ticker");
        t.setDaemon(true);
        return t;
    });
    private Market market;
    private Broker broker;
    private FrameServer attestation, quotes, news, options, stocks, futures;
    private CollectorServer collector;
    private UpdateServer update;

    private StandInServer() {
    }

    /** starts every role; seed and tickMillis set the walk, clock gives the time in ms */
    public static StandInServer start(Ports ports, StandInData data, long seed, int tickMillis, LongSupplier clock) throws IOException {
        StandInServer s = new StandInServer();
        s.market = new Market(data, seed, tickMillis, clock);
        s.broker = new Broker(s.market, data);
        NewsService newsService = new NewsService(s.market, data);
        QuoteService quoteService = new QuoteService(s.market, newsService, s::addresses);
        quoteService.update = s.update = new UpdateServer(data);
        s.attestation = s.add(new FrameServer("attestation", ports.attestation, quoteService));
        s.quotes = s.add(new FrameServer("quotes", ports.quotes, quoteService));
        s.news = s.add(new FrameServer("news", ports.news, quoteService));
        s.options = s.add(new FrameServer("options trade", ports.options, new TradeService(Broker.OPTIONS, s.broker, "期权交易服务器", data)));
        s.stocks = s.add(new FrameServer("stock trade", ports.stocks, new TradeService(Broker.STOCK, s.broker, "股票交易服务器", data)));
        s.futures = s.add(new FrameServer("futures trade", ports.futures, new FuturesService(s.broker)));
        s.collector = new CollectorServer(ports.collector).start();
        s.ticker.scheduleAtFixedRate(() -> {
            try {
                s.broker.matchAll();
                List<FrameServer.Conn> links = new ArrayList<FrameServer.Conn>();
                links.addAll(s.quotes.connections());
                links.addAll(s.attestation.connections());
                links.addAll(s.news.connections());
                quoteService.pushAll(links);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, tickMillis, tickMillis, TimeUnit.MILLISECONDS);
        return s;
    }

    private FrameServer add(FrameServer f) {
        servers.add(f);
        return f;
    }

    /**
     * Field 36 of the attestation answer, as QlMobileApp.updateConnectAddr reads it: type 1 quotes,
     * 2 trade (期权 options, 股票 stocks), 3 news (资讯), 6 attestation (认证).
     */
    String addresses() {
        String h = "127.0.0.1:";
        return "type=1,addr1=" + h + quotes.getPort() + "|行情服务器|1"
                + ";type=2,addr1=" + h + options.getPort() + "|期权交易服务器|1,addr2=" + h + stocks.getPort() + "|股票交易服务器|1"
                + ";type=3,addr1=" + h + news.getPort() + "|资讯服务器|1"
                + ";type=6,addr1=" + h + attestation.getPort() + "|认证服务器|1";
    }

    public int attestationPort() {
        return attestation.getPort();
    }

    public int quotesPort() {
        return quotes.getPort();
    }

    public int newsPort() {
        return news.getPort();
    }

    public int optionsPort() {
        return options.getPort();
    }

    public int stocksPort() {
        return stocks.getPort();
    }

    public int futuresPort() {
        return futures.getPort();
    }

    /** The options trade role closes its links, as a server that drops them. */
    public void dropOptionsLinks() {
        for (FrameServer.Conn c : options.connections()) {
            c.close();
        }
    }

    /** How many links the options trade role accepted ("link") or requests "main,child" it read. */
    public int optionsCount(String what) {
        java.util.concurrent.atomic.AtomicInteger n = options.counts.get(what);
        return n == null ? 0 : n.get();
    }

    Market market() {
        return market;
    }

    Broker broker() {
        return broker;
    }

    public CollectorServer collector() {
        return collector;
    }

    public void stop() {
        ticker.shutdownNow();
        for (FrameServer f : servers) {
            f.close();
        }
        collector.stop();
        update.stop();
    }

    /**
     * Runs every role until killed. Arguments: [data file] [seed] and -Dstandin.PORTNAME=port
     * (attestation, quotes, news, options, stocks, futures, collector) to move a role.
     */
    public static void main(String[] args) throws Exception {
        Path file = Paths.get(args.length > 0 ? args[0] : StandInData.DEFAULT_FILE);
        long seed = args.length > 1 ? Long.parseLong(args[1]) : System.currentTimeMillis();
        Ports p = new Ports();
        p.attestation = Integer.getInteger("standin.attestation", p.attestation);
        p.quotes = Integer.getInteger("standin.quotes", p.quotes);
        p.news = Integer.getInteger("standin.news", p.news);
        p.options = Integer.getInteger("standin.options", p.options);
        p.stocks = Integer.getInteger("standin.stocks", p.stocks);
        p.futures = Integer.getInteger("standin.futures", p.futures);
        p.collector = Integer.getInteger("standin.collector", p.collector);
        StandInServer s = start(p, StandInData.read(file), seed, 3000, System::currentTimeMillis);
        System.out.println("stand-in servers on 127.0.0.1: attestation " + s.attestationPort() + ", quotes " + s.quotesPort()
                + ", news " + s.newsPort() + ", options " + s.optionsPort() + ", stocks " + s.stocksPort()
                + ", futures " + s.futuresPort() + ", collector " + s.collector.getPort() + " (seed " + seed + ")");
        Thread.currentThread().join();
    }
}
