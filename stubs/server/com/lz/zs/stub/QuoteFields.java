// Stand-in quote server: writes a quote's fields by their field-type id, in the widths the client's
// PacketParser.applyStockField reads them; amounts in fen (0.01 yuan), as the client divides them by 100.
package com.lz.zs.stub;

import com.lz.zs.stub.Market.Instrument;
import com.lz.zs.stub.Market.Quote;

final class QuoteFields {

    /** whether the client knows the width of this field-type id */
    static boolean known(int id) {
        return width(id) > 0;
    }

    static int width(int id) {
        switch (id & 0xFF) {
            case 9: case 11: case 13: case 27: case 31:
                return 1;
            case 42: case 43: case 44:
                return 2;
            case 19:
                return 3;
            case 1: case 2: case 3: case 4: case 5: case 14: case 15: case 16: case 17: case 18: case 23:
            case 24: case 25: case 26: case 40: case 46: case 70: case 71: case 72: case 73: case 163:
            case 171: case 172: case 173: case 174: case 175: case 176: case 177: case 178: case 179:
            case 180: case 181: case 182: case 183: case 188: case 189:
                return 4;
            case 6: case 7: case 8: case 10: case 22: case 29: case 60: case 61: case 62: case 75: case 80:
            case 83: case 84: case 85:
                return 8;
            case 170:
                return 12;
            case 12: case 161: case 190:
                return 16;
            case 160:
                return 21;
            case 30:
                return 32;
            case 32:
                return 40;
            case 74:
                return 120;
            default:
                return 0;
        }
    }

    /** the ids of the list that the client can read, in their order */
    static int[] filter(int[] ids) {
        int n = 0;
        int[] out = new int[ids.length];
        for (int id : ids) {
            if (known(id)) {
                out[n++] = id & 0xFF;
            }
        }
        return java.util.Arrays.copyOf(out, n);
    }

    /** writes field id of the quote */
    static void write(Bin b, int id, Market m, Quote q) {
        Instrument ins = q.ins;
        Instrument u = ins.underlying;
        switch (id & 0xFF) {
            case 1: b.i32(ins.scale(q.preClose)); break;
            case 2: b.i32(ins.scale(q.open)); break;
            case 3: b.i32(ins.scale(q.high)); break;
            case 4: b.i32(ins.scale(q.low)); break;
            case 5: b.i32(ins.scale(q.last)); break;
            case 6: b.i64(shares(ins, q.volume)); break;
            case 7: b.i64(Math.round(q.amount * 100)); break;
            case 8: b.i64(shares(ins, q.openInterest)); break;
            case 9: b.u8(ins.market); break;
            case 10: b.text(ins.code, 8); break;
            case 11: b.u8((ins.kind == Market.OPTION ? 3 : ins.kind == Market.FUTURE ? 4 : 1) | (riseFall(ins) ? 0x80 : 0)); break;
            case 12: b.chars(ins.name, 16); break;
            case 13: b.u8(0); break;
            case 14: b.i32(ins.scale(q.limitUp)); break;
            case 15: b.i32(ins.scale(q.limitDown)); break;
            case 16: b.i32(ins.scale(q.preClose)); break;
            case 17: b.i32(ins.scale(m.minutesGone() >= Market.SESSION_MINUTES ? q.last : q.preClose)); break;
            case 18: b.i32((int) Math.round(q.average * 10000)); break;
            case 19: b.u8(ins.decimals).i16(1); break;
            case 22: b.u8(ins.isOption() ? 'E' : 0).u8(ins.callPut == 'P' ? 1 : 0).u8(0).u8(0).i32(0); break;
            case 23: b.i32(ins.isOption() ? ins.scale(ins.strike) : 0); break;
            case 24: b.i32(ins.multiplier); break;
            case 25: case 26: b.i32(ins.isOption() ? ins.expiry : 0); break;
            case 27: b.u8(m.minutesGone() >= Market.SESSION_MINUTES ? 1 : 0); break;
            case 29: b.i32(ins.isOption() ? m.listingDate(ins) : 0).i32(ins.isOption() ? ins.expiry : 0); break;
            case 30: b.chars(ins.name, 32); break;
            case 31: b.u8(0); break;
            case 32: b.chars(ins.name, 40); break;
            case 40: b.i32(ins.isOption() ? ins.multiplier : ins.lot); break;
            case 42: b.i16(ins.isOption() ? m.tradingDaysTo(ins.expiry) : 0); break;
            case 43: b.i16(ins.isOption() ? m.tradingDaysTo(ins.expiry) : 0); break;
            case 44: b.i16(ins.isOption() ? m.daysTo(ins.expiry) : 0); break;
            case 46: b.i32(shares(ins, q.volume / 3)); break;
            case 60: b.i64(shares(ins, q.volume - q.bought)); break;
            case 61: b.i64(shares(ins, q.bought)); break;
            case 62: {
                java.util.List<double[]> t = m.ticks(ins, 1);
                b.i64(t.isEmpty() ? 0 : shares(ins, (long) t.get(0)[2]));
                break;
            }
            case 70: b.i32(ins.scale(q.bids[0])); break;
            case 71: b.i32(ins.scale(q.asks[0])); break;
            case 72: b.i32(shares(ins, q.bidVolumes[0])); break;
            case 73: b.i32(shares(ins, q.askVolumes[0])); break;
            case 74:
                for (int i = 0; i < 5; i++) {
                    b.i32(ins.scale(q.bids[i])).i64(shares(ins, q.bidVolumes[i]));
                }
                for (int i = 0; i < 5; i++) {
                    b.i32(ins.scale(q.asks[i])).i64(shares(ins, q.askVolumes[i]));
                }
                break;
            case 75: b.i64(shares(ins, sum(q.bidVolumes))); break;
            case 80: b.i64(ins.kind == Market.STOCK ? Math.round(q.last * 1e9 * 100) : 0); break;
            case 83: b.i64(shares(ins, sum(q.askVolumes))); break;
            case 84: b.i64(shares(ins, q.volume / 3)); break;
            case 85: b.i64(shares(ins, q.volume / 5)); break;
            case 160: {
                java.util.List<double[]> t = m.ticks(ins, 1);
                double[] last = t.isEmpty() ? new double[3] : t.get(0);
                b.i64((long) last[2]).i32(ins.scale(last[1])).i64(m.tickTime((int) last[0])).u8(last[1] >= q.last ? 0 : 1);
                break;
            }
            case 161: b.i64(ins.kind == Market.STOCK ? 1_000_000_000L : 0).i64(ins.kind == Market.STOCK ? 1_000_000_000L : 0); break;
            case 163: b.i32(ins.isOption() ? 1200 : (int) Math.round(ins.marginRate * 10000)); break;
            case 170: b.i32(Math.round(ins.tickSize() * 1000)).f64(ins.tickSize() * ins.multiplier); break;
            case 171: b.i32(ins.scale(q.intrinsic + q.timeValue)); break; // the Black-Scholes value: 内在价值 + 时间价值
            case 172: b.i32(Math.round(q.delta * 10000)); break;
            case 173: b.i32(Math.round(q.gamma * 10000)); break;
            case 174: b.i32(Math.round(q.vega * 10000)); break;
            case 175: b.i32(Math.round(q.theta * 10000)); break;
            case 176: b.i32(Math.round(q.rho * 10000)); break;
            case 177: b.i32(u != null && q.underlyingPrice > 0 ? Math.round(premium(ins, q) * 10000) : 0); break;
            case 178: b.i32(ins.scale(q.intrinsic)); break;
            case 179: b.i32(ins.scale(q.timeValue)); break;
            case 180: b.i32(q.last > 0 && u != null ? Math.round(q.underlyingPrice / q.last * 10000) : 0); break;
            case 181: b.i32(q.last > 0 && u != null ? Math.round(q.delta * q.underlyingPrice / q.last * 10000) : 0); break;
            case 182: b.i32(u != null && ins.strike > 0 ? Math.round((ins.callPut == 'P' ? 1 - q.underlyingPrice / ins.strike : q.underlyingPrice / ins.strike - 1) * 10000) : 0); break;
            case 183: b.i32(Math.round(q.iv * 10000)); break;
            case 188: b.i32(u != null ? ins.scale(q.underlyingPrice) : 0); break;
            case 189: b.i32(u != null ? ins.scale(q.underlyingPreClose) : 0); break;
            case 190: b.text(u != null ? u.code : "", 16); break;
            default: break;
        }
    }

    /**
     * Bit 7 of the type (the client's typeFlag): the call and the put of an expiry that the rise/fall
     * bet (涨跌交易) offers, those whose strike lies nearest the underlying's price in the data file.
     */
    private static boolean riseFall(Instrument ins) {
        if (!ins.isOption()) {
            return false;
        }
        for (Instrument o : ins.underlying.options) {
            if (o.expiry == ins.expiry && Math.abs(o.strike - ins.underlying.base) < Math.abs(ins.strike - ins.underlying.base) - 1e-9) {
                return false;
            }
        }
        return true;
    }

    /** the premium (溢价率): how far the underlying must move to break even */
    private static double premium(Instrument opt, Quote q) {
        double breakEven = opt.callPut == 'C' ? opt.strike + q.last : opt.strike - q.last;
        return opt.callPut == 'C' ? breakEven / q.underlyingPrice - 1 : 1 - breakEven / q.underlyingPrice;
    }

    /** an option's quantity in shares (contracts × multiplier), which the client divides by field 40; others' as they are */
    static long shares(Instrument ins, long n) {
        return ins.isOption() ? n * ins.multiplier : n;
    }

    private static long sum(long[] v) {
        long s = 0;
        for (long x : v) {
            s += x;
        }
        return s;
    }

    /** one record: the fields in order */
    static void record(Bin b, int[] ids, Market m, Quote q) {
        for (int id : ids) {
            write(b, id, m, q);
        }
    }
}
