// Stand-in for the exchanges behind the quote server: instruments from the data file and prices that
// move in a bounded random walk with time; minute trend, K-lines and ticks are read off that walk.
package com.lz.zs.stub;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * The walk is a function of the seed and of time only, so two markets with one seed and one clock
 * show the same prices. History: {@link #HISTORY_DAYS} trading days before today, each a daily step
 * (walked back from the data file's price, the close before today) with a minute path (a bridge from
 * its open to its close). Today: one step per {@link #tickMillis},
 * from a session that opened {@link #PREROLL_MINUTES} before the market was made and lasts 240
 * minutes; after that the market is closed and prices stay.
 */
final class Market {
    static final int HISTORY_DAYS = 250;
    static final int SESSION_MINUTES = 240;
    static final int PREROLL_MINUTES = 30;
    private static final double DAY_SIGMA = 0.02;
    private static final double TICK_SIGMA = 0.0008;
    private static final double RATE = 0.03;

    static final char STOCK = 'S', OPTION = 'O', FUTURE = 'F';

    /** one tradable code */
    static final class Instrument {
        int index;
        int market;
        String code;
        String name;
        char kind;
        int decimals;
        double base;
        int lot = 1;
        int multiplier = 1;
        double marginRate;
        /** an index ([index]): quoted as a stock, on no market's board */
        boolean isIndex;
        // options
        Instrument underlying;
        char callPut;
        double strike;
        int expiry;
        double vol;
        final List<Instrument> options = new ArrayList<Instrument>();
        // walk caches
        double[] dayOpen, dayClose;
        final List<Double> ticks = new ArrayList<Double>();

        double tickSize() {
            return Math.pow(10, -decimals);
        }

        int scale(double price) {
            return (int) Math.round(price * Math.pow(10, decimals));
        }

        String format(double price) {
            return String.format("%." + decimals + "f", price);
        }

        boolean isOption() {
            return kind == OPTION;
        }
    }

    /** a price bar */
    static final class Bar {
        int date, time;
        double open, high, low, close;
        /** bought: the volume of the ticks at or above the tick before them (the day's first: the previous close) */
        long volume, bought;
        double amount;
        /** open interest in contracts at the bar's close, as the quote's */
        long openInterest;
    }

    /** the quote of an instrument now */
    static final class Quote {
        Instrument ins;
        double preClose, open, high, low, last, average, limitUp, limitDown;
        long volume, bought, openInterest;
        double amount;
        double[] bids = new double[5], asks = new double[5];
        long[] bidVolumes = new long[5], askVolumes = new long[5];
        // options
        double underlyingPrice, underlyingPreClose;
        double iv, delta, gamma, vega, theta, rho, intrinsic, timeValue;
    }

    final long seed;
    final int tickMillis;
    private final LongSupplier clock;
    private final long openMillis;
    private final ZoneId zone = ZoneId.systemDefault();
    private final LocalDate today;
    private final int[] historyDates = new int[HISTORY_DAYS];
    private final List<Instrument> instruments = new ArrayList<Instrument>();
    private final Map<String, Instrument> byCode = new LinkedHashMap<String, Instrument>();

    Market(StandInData data, long seed, int tickMillis, LongSupplier clock) {
        this.seed = seed;
        this.tickMillis = tickMillis;
        this.clock = clock;
        long now = clock.getAsLong();
        openMillis = now - PREROLL_MINUTES * 60000L;
        today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
        LocalDate d = today;
        for (int i = HISTORY_DAYS - 1; i >= 0; i--) {
            d = previousTradingDay(d);
            historyDates[i] = yyyymmdd(d);
        }
        for (String[] r : data.section("stock")) {
            Instrument ins = add(Integer.parseInt(r[0]), r[1], r[2], STOCK, Double.parseDouble(r[3]), Integer.parseInt(r[4]));
            ins.lot = Integer.parseInt(r[5]);
        }
        for (String[] r : data.section("index")) {
            add(Integer.parseInt(r[0]), r[1], r[2], STOCK, Double.parseDouble(r[3]), Integer.parseInt(r[4])).isIndex = true;
        }
        for (String[] r : data.section("option")) {
            Instrument u = byCode.get(r[3]);
            Instrument ins = add(Integer.parseInt(r[0]), r[1], r[2], OPTION, 0, 4);
            ins.underlying = u;
            ins.callPut = r[4].charAt(0);
            ins.strike = Double.parseDouble(r[5]);
            ins.expiry = Integer.parseInt(r[6]);
            ins.multiplier = Integer.parseInt(r[7]);
            ins.vol = 0.18 + 0.1 * random(ins.index, 7, 0);
            u.options.add(ins);
        }
        for (String[] r : data.section("future")) {
            Instrument ins = add(Integer.parseInt(r[0]), r[1], r[2], FUTURE, Double.parseDouble(r[3]), 1);
            ins.multiplier = Integer.parseInt(r[4]);
            ins.marginRate = Double.parseDouble(r[5]);
        }
    }

    private Instrument add(int market, String code, String name, char kind, double base, int decimals) {
        Instrument ins = new Instrument();
        ins.index = instruments.size();
        ins.market = market;
        ins.code = code;
        ins.name = name;
        ins.kind = kind;
        ins.base = base;
        ins.decimals = decimals;
        instruments.add(ins);
        byCode.put(code, ins);
        return ins;
    }

    List<Instrument> instruments() {
        return Collections.unmodifiableList(instruments);
    }

    /** by code; the market only picks between equal codes, which the data file does not have */
    Instrument find(int market, String code) {
        return code == null ? null : byCode.get(code.trim());
    }

    Instrument find(String code) {
        return find(0, code);
    }

    int today() {
        return yyyymmdd(today);
    }

    long now() {
        return clock.getAsLong();
    }

    /** minutes of the session gone by, 0..240 */
    int minutesGone() {
        long m = (now() - openMillis) / 60000L;
        return (int) Math.max(0, Math.min(SESSION_MINUTES, m));
    }

    /** "HHMM" of session minute m (9:30-11:30, 13:00-15:00) */
    static int clockTime(int m) {
        int t = m < 120 ? 9 * 60 + 30 + m : 13 * 60 + (m - 120);
        return (t / 60) * 100 + t % 60;
    }

    int ticksPerMinute() {
        return Math.max(1, 60000 / tickMillis);
    }

    private int tickNow() {
        long t = (now() - openMillis) / tickMillis;
        return (int) Math.max(0, Math.min((long) SESSION_MINUTES * ticksPerMinute() - 1, t));
    }

    // ---------------------------------------------------------------- the walk

    /** uniform in [0,1) from the seed and three coordinates */
    double random(int a, int b, int c) {
        long z = seed * 0x9E3779B97F4A7C15L + a * 0xBF58476D1CE4E5B9L + b * 0x94D049BB133111EBL + c * 0x2545F4914F6CDD1DL;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        z = z ^ (z >>> 31);
        return (z >>> 11) * 0x1.0p-53;
    }

    private double gauss(int a, int b, int c) {
        double u = Math.max(1e-12, random(a, b, c)), v = random(a, b + 1000, c);
        return Math.sqrt(-2 * Math.log(u)) * Math.cos(2 * Math.PI * v);
    }

    /** x folded back into [lo, hi] */
    private static double reflect(double x, double lo, double hi) {
        for (int i = 0; i < 4 && (x < lo || x > hi); i++) {
            x = x < lo ? 2 * lo - x : 2 * hi - x;
        }
        return Math.max(lo, Math.min(hi, x));
    }

    private synchronized void walkDays(Instrument ins) {
        if (ins.dayClose != null) {
            return;
        }
        ins.dayOpen = new double[HISTORY_DAYS];
        ins.dayClose = new double[HISTORY_DAYS];
        // walked back from the file's price, which is the last close before today
        double lo = ins.base * 0.7, hi = ins.base * 1.3;
        ins.dayClose[HISTORY_DAYS - 1] = round(ins, ins.base);
        for (int d = HISTORY_DAYS - 1; d > 0; d--) {
            ins.dayClose[d - 1] = round(ins, reflect(ins.dayClose[d] / (1 + DAY_SIGMA * gauss(ins.index, 2, d)), lo, hi));
        }
        for (int d = 0; d < HISTORY_DAYS; d++) {
            double prev = d == 0 ? ins.dayClose[0] : ins.dayClose[d - 1];
            ins.dayOpen[d] = round(ins, reflect(prev * (1 + 0.3 * DAY_SIGMA * gauss(ins.index, 1, d)), lo, hi));
        }
    }

    /** minute closes of history day d: a bridge from its open to its close */
    private double[] dayPath(Instrument ins, int d) {
        walkDays(ins);
        double[] w = new double[SESSION_MINUTES + 1];
        for (int k = 1; k <= SESSION_MINUTES; k++) {
            w[k] = w[k - 1] + 0.0015 * gauss(ins.index, 3, d * 1000 + k);
        }
        double[] p = new double[SESSION_MINUTES];
        double o = ins.dayOpen[d], c = ins.dayClose[d];
        for (int k = 1; k <= SESSION_MINUTES; k++) {
            double f = k / (double) SESSION_MINUTES;
            p[k - 1] = round(ins, Math.max(ins.tickSize(), (o + (c - o) * f) * (1 + w[k] - f * w[SESSION_MINUTES])));
        }
        p[SESSION_MINUTES - 1] = c;
        return p;
    }

    private double prevClose(Instrument ins) {
        walkDays(ins);
        return ins.dayClose[HISTORY_DAYS - 1];
    }

    /** today's walk up to tick n */
    private synchronized double tick(Instrument ins, int n) {
        double pc = prevClose(ins);
        while (ins.ticks.size() <= n) {
            int k = ins.ticks.size();
            double p = k == 0 ? pc * (1 + 0.3 * DAY_SIGMA * gauss(ins.index, 4, 0))
                    : ins.ticks.get(k - 1) * (1 + TICK_SIGMA * gauss(ins.index, 5, k));
            ins.ticks.add(round(ins, reflect(p, Math.max(pc * 0.9, ins.base * 0.7), Math.min(pc * 1.1, ins.base * 1.3))));
        }
        return ins.ticks.get(n);
    }

    private long tickVolume(Instrument ins, int n) {
        long v = 1 + (long) (random(ins.index, 6, n) * 40);
        return ins.kind == STOCK ? v * 100 : v;
    }

    private double round(Instrument ins, double p) {
        double s = ins.tickSize();
        return Math.round(p / s) * s;
    }

    // ---------------------------------------------------------------- option prices

    /** years from date to the expiry (at least a day) */
    private static double years(Instrument opt, int date, double dayFraction) {
        long days = ChronoUnit.DAYS.between(toDate(date), toDate(opt.expiry));
        return Math.max(1, days + 1 - dayFraction) / 365.0;
    }

    private static double cnd(double x) {
        double t = 1 / (1 + 0.2316419 * Math.abs(x));
        double d = 0.3989423 * Math.exp(-x * x / 2);
        double p = d * t * (0.3193815 + t * (-0.3565638 + t * (1.781478 + t * (-1.821256 + t * 1.330274))));
        return x > 0 ? 1 - p : p;
    }

    /** Black-Scholes price, and the Greeks into q when q is not null */
    private double optionPrice(Instrument opt, double s, double t, Quote q) {
        double k = opt.strike, v = opt.vol;
        double d1 = (Math.log(s / k) + (RATE + v * v / 2) * t) / (v * Math.sqrt(t)), d2 = d1 - v * Math.sqrt(t);
        double disc = Math.exp(-RATE * t);
        boolean call = opt.callPut == 'C';
        double price = call ? s * cnd(d1) - k * disc * cnd(d2) : k * disc * cnd(-d2) - s * cnd(-d1);
        price = Math.max(opt.tickSize(), round(opt, price));
        if (q != null) {
            double pdf = Math.exp(-d1 * d1 / 2) / Math.sqrt(2 * Math.PI);
            q.iv = v;
            q.delta = call ? cnd(d1) : cnd(d1) - 1;
            q.gamma = pdf / (s * v * Math.sqrt(t));
            q.vega = s * pdf * Math.sqrt(t) / 100;
            q.theta = (-s * pdf * v / (2 * Math.sqrt(t)) - (call ? 1 : -1) * RATE * k * disc * cnd(call ? d2 : -d2)) / 365;
            q.rho = (call ? 1 : -1) * k * t * disc * cnd(call ? d2 : -d2) / 100;
            q.intrinsic = Math.max(0, call ? s - k : k - s);
            q.timeValue = Math.max(0, price - q.intrinsic);
        }
        return price;
    }

    // ---------------------------------------------------------------- what the roles read

    double lastPrice(Instrument ins) {
        int n = tickNow();
        if (ins.isOption()) {
            return optionPrice(ins, tick(ins.underlying, n), years(ins, today(), n / (double) (SESSION_MINUTES * ticksPerMinute())), null);
        }
        return tick(ins, n);
    }

    double preClose(Instrument ins) {
        if (ins.isOption()) {
            return optionPrice(ins, prevClose(ins.underlying), years(ins, historyDates[HISTORY_DAYS - 1], 1), null);
        }
        return prevClose(ins);
    }

    /** the quote now, with a five-level book around the last price */
    Quote quote(Instrument ins) {
        Quote q = new Quote();
        q.ins = ins;
        q.preClose = preClose(ins);
        List<Bar> minutes = minuteBars(ins);
        Bar day = merge(minutes, today());
        q.open = day.open;
        q.high = day.high;
        q.low = day.low;
        q.volume = day.volume;
        q.bought = day.bought;
        q.amount = day.amount;
        q.last = lastPrice(ins);
        q.average = q.volume > 0 ? q.amount / q.volume / Math.max(1, ins.kind == STOCK ? 1 : ins.multiplier) : q.last;
        double s = ins.tickSize();
        if (ins.isOption()) {
            int n = tickNow();
            q.underlyingPrice = tick(ins.underlying, n);
            q.underlyingPreClose = prevClose(ins.underlying);
            optionPrice(ins, q.underlyingPrice, years(ins, today(), n / (double) (SESSION_MINUTES * ticksPerMinute())), q);
            q.limitUp = q.preClose + 0.1 * q.underlyingPreClose;
            q.limitDown = Math.max(s, q.preClose - 0.1 * q.underlyingPreClose);
        } else {
            q.limitUp = round(ins, q.preClose * 1.1);
            q.limitDown = round(ins, q.preClose * 0.9);
        }
        q.openInterest = openInterest(ins, q.volume);
        for (int i = 0; i < 5; i++) {
            q.bids[i] = Math.max(0, round(ins, q.last - (i + 1) * s));
            q.asks[i] = round(ins, q.last + (i + 1) * s);
            q.bidVolumes[i] = tickVolume(ins, 100000 + tickNow() * 10 + i) * 3;
            q.askVolumes[i] = tickVolume(ins, 200000 + tickNow() * 10 + i) * 3;
        }
        return q;
    }

    /** open interest in contracts after the day's volume so far: an option's grows by a third of it, a future's stays, a stock has none */
    private long openInterest(Instrument ins, long dayVolume) {
        if (ins.isOption()) {
            return 2000 + (long) (random(ins.index, 8, 0) * 30000) + dayVolume / 3;
        }
        return ins.kind == FUTURE ? 50000 + (long) (random(ins.index, 8, 0) * 50000) : 0;
    }

    /** today's minute bars up to now (the last one still forming) */
    List<Bar> minuteBars(Instrument ins) {
        List<Bar> bars = new ArrayList<Bar>();
        int tpm = ticksPerMinute(), last = tickNow();
        Instrument walk = ins.isOption() ? ins.underlying : ins;
        int date = today();
        double t0 = SESSION_MINUTES * tpm, prev = preClose(ins);
        for (int m = 0; m * tpm <= last; m++) {
            Bar b = new Bar();
            b.date = date;
            b.time = clockTime(m);
            for (int k = m * tpm; k < (m + 1) * tpm && k <= last; k++) {
                double p = ins.isOption() ? optionPrice(ins, tick(walk, k), years(ins, date, k / t0), null) : tick(ins, k);
                long v = tickVolume(ins, k);
                if (b.volume == 0) {
                    b.open = b.high = b.low = p;
                }
                b.high = Math.max(b.high, p);
                b.low = Math.min(b.low, p);
                b.close = p;
                b.volume += v;
                b.bought += p >= prev ? v : 0;
                prev = p;
                b.amount += p * v * (ins.kind == STOCK ? 1 : ins.multiplier);
            }
            bars.add(b);
        }
        return bars;
    }

    /** minute bars of history day d (0 = oldest) */
    private List<Bar> historyMinutes(Instrument ins, int d) {
        Instrument walk = ins.isOption() ? ins.underlying : ins;
        double[] path = dayPath(walk, d);
        List<Bar> bars = new ArrayList<Bar>();
        double prev = walk.dayOpen[d];
        for (int m = 0; m < SESSION_MINUTES; m++) {
            Bar b = new Bar();
            b.date = historyDates[d];
            b.time = clockTime(m);
            double o = prev, c = path[m];
            if (ins.isOption()) {
                double t = years(ins, b.date, m / (double) SESSION_MINUTES);
                o = optionPrice(ins, o, t, null);
                c = optionPrice(ins, c, t, null);
            }
            b.open = o;
            b.close = c;
            b.high = Math.max(o, c);
            b.low = Math.min(o, c);
            b.volume = tickVolume(ins, 300000 + d * 1000 + m) * ticksPerMinute();
            b.bought = c >= o ? b.volume : 0;
            b.amount = c * b.volume * (ins.kind == STOCK ? 1 : ins.multiplier);
            bars.add(b);
            prev = path[m];
        }
        return bars;
    }

    /** the bars as one bar dated date */
    private static Bar merge(List<Bar> bars, int date) {
        Bar day = new Bar();
        day.date = date;
        for (Bar b : bars) {
            if (day.volume == 0 && day.open == 0) {
                day.open = b.open;
                day.high = b.high;
                day.low = b.low;
            }
            day.high = Math.max(day.high, b.high);
            day.low = Math.min(day.low, b.low);
            day.close = b.close;
            day.volume += b.volume;
            day.bought += b.bought;
            day.amount += b.amount;
            day.time = b.time;
        }
        return day;
    }

    /** day bars, oldest first, ending with today */
    List<Bar> dayBars(Instrument ins) {
        List<Bar> out = new ArrayList<Bar>();
        boolean listed = !ins.isOption();
        for (int d = 0; d < HISTORY_DAYS; d++) {
            if (!listed && historyDates[d] < listingDate(ins)) {
                continue;
            }
            out.add(merge(historyMinutes(ins, d), historyDates[d]));
        }
        out.add(merge(minuteBars(ins), today()));
        for (Bar b : out) {
            b.openInterest = openInterest(ins, b.volume);
        }
        return out;
    }

    /** the quote at the close of date (today's quote for 0 or today), null for a day without trading */
    Quote quote(Instrument ins, int date) {
        int d = Arrays.binarySearch(historyDates, date);
        if (date == 0 || date == today()) {
            return quote(ins);
        } else if (d < 0 || ins.isOption() && date < listingDate(ins)) {
            return null;
        }
        Bar day = merge(historyMinutes(ins, d), date);
        Instrument walk = ins.isOption() ? ins.underlying : ins;
        int before = Math.max(0, d - 1);
        Quote q = new Quote();
        q.ins = ins;
        q.preClose = ins.isOption() ? optionPrice(ins, walk.dayClose[before], years(ins, historyDates[before], 1), null) : walk.dayClose[before];
        q.open = day.open;
        q.high = day.high;
        q.low = day.low;
        q.last = day.close;
        q.volume = day.volume;
        q.bought = day.bought;
        q.amount = day.amount;
        q.iv = ins.vol;
        q.openInterest = openInterest(ins, q.volume);
        return q;
    }

    /** bars of minutes minutes each (1, 5, 15, 30, 60), oldest first, the last count of them */
    List<Bar> minuteKLines(Instrument ins, int minutes, int count) {
        List<Bar> src = new ArrayList<Bar>(minuteBars(ins));
        for (int d = HISTORY_DAYS - 1; d >= 0 && src.size() < (long) count * minutes + SESSION_MINUTES; d--) {
            src.addAll(0, historyMinutes(ins, d));
        }
        List<Bar> out = new ArrayList<Bar>();
        long dayVolume = 0;
        for (int i = 0; i < src.size(); i += minutes) {
            Bar b = merge(src.subList(i, Math.min(src.size(), i + minutes)), src.get(i).date);
            dayVolume = (i > 0 && src.get(i - 1).date == b.date ? dayVolume : 0) + b.volume;
            b.openInterest = openInterest(ins, dayVolume);
            out.add(b);
        }
        return out.size() > count ? out.subList(out.size() - count, out.size()) : out;
    }

    /** option contracts list about six months before they expire, and at the latest a month before today */
    int listingDate(Instrument opt) {
        return Math.min(yyyymmdd(toDate(opt.expiry).minusMonths(6)), yyyymmdd(today.minusMonths(1)));
    }

    /** trades of the last n ticks, newest last: {tick index, price, volume} */
    List<double[]> ticks(Instrument ins, int n) {
        List<double[]> out = new ArrayList<double[]>();
        int last = tickNow();
        for (int k = Math.max(0, last - n + 1); k <= last; k++) {
            double p = ins.isOption()
                    ? optionPrice(ins, tick(ins.underlying, k), years(ins, today(), k / (double) (SESSION_MINUTES * ticksPerMinute())), null)
                    : tick(ins, k);
            out.add(new double[]{k, p, tickVolume(ins, k)});
        }
        return out;
    }

    /** "HHMMSS" of tick k */
    int tickTime(int k) {
        int seconds = (int) ((long) k * tickMillis / 1000);
        int t = clockTime(seconds / 60);
        return t * 100 + seconds % 60;
    }

    // ---------------------------------------------------------------- dates

    static int yyyymmdd(LocalDate d) {
        return d.getYear() * 10000 + d.getMonthValue() * 100 + d.getDayOfMonth();
    }

    static LocalDate toDate(int yyyymmdd) {
        return LocalDate.of(yyyymmdd / 10000, yyyymmdd / 100 % 100, yyyymmdd % 100);
    }

    private static LocalDate previousTradingDay(LocalDate d) {
        do {
            d = d.minusDays(1);
        } while (d.getDayOfWeek() == DayOfWeek.SATURDAY || d.getDayOfWeek() == DayOfWeek.SUNDAY);
        return d;
    }

    /** calendar days from today to the date */
    int daysTo(int date) {
        return (int) ChronoUnit.DAYS.between(today, toDate(date));
    }

    /** trading days (weekdays) from today to the date */
    int tradingDaysTo(int date) {
        int n = 0;
        for (LocalDate d = today; d.isBefore(toDate(date)); d = d.plusDays(1)) {
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY && d.getDayOfWeek() != DayOfWeek.SUNDAY) {
                n++;
            }
        }
        return n;
    }
}
