// Stand-in for the news (资讯) server: [145,81/82] titles and contents, [145,114/115] categories and
// their lists, [145,112] register, [145,110/111] the notice file. Besides the data file's news, each
// underlying has a market report of the day computed from the Market.
package com.lz.zs.stub;

import com.lz.zs.stub.FrameServer.Request;
import com.lz.zs.stub.FrameServer.StandInError;
import com.lz.zs.stub.Market.Instrument;
import com.lz.zs.stub.Market.Quote;
import com.sellalia.common.protocol.RecordTable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class NewsService implements FrameServer.Handler {
    private final Market market;
    private final List<String[]> categories;
    private final List<String[]> news;
    private final List<String[]> notices;

    NewsService(Market market, StandInData data) {
        this.market = market;
        categories = data.section("category");
        news = data.section("news");
        notices = data.section("notice");
    }

    boolean accepts(Request r) {
        int c = r.child();
        return r.main() == 145 && (c == 81 || c == 82 || (c >= 110 && c <= 116));
    }

    /** news rows: {category, date, code, title, link, content}, newest first, with the day's reports */
    private List<String[]> all() {
        List<String[]> out = new ArrayList<String[]>();
        for (Instrument ins : market.instruments()) {
            if (!ins.options.isEmpty()) {
                Quote q = market.quote(ins);
                double change = (q.last / q.preClose - 1) * 100;
                // the title stays the same all day: it is the key that [145,82] asks the content by
                String title = ins.name + "今日行情";
                String content = String.format("%s今日开盘%s，最高%s，最低%s，现价%s，%s%.2f%%，成交%d手。",
                        ins.name, ins.format(q.open), ins.format(q.high), ins.format(q.low), ins.format(q.last),
                        change >= 0 ? "涨" : "跌", Math.abs(change), q.volume / 100);
                out.add(new String[]{"1", String.valueOf(market.today()), ins.code, title, "", content});
            }
        }
        List<String[]> rest = new ArrayList<String[]>(news);
        rest.sort((a, b) -> b[1].compareTo(a[1]));
        out.addAll(rest);
        return out;
    }

    /** the newest news title (the quote login's notice) */
    String latestNotice() {
        List<String[]> a = all();
        return a.isEmpty() ? "" : a.get(0)[3];
    }

    @Override
    public void handle(Request r) throws Exception {
        RecordTable t = r.table();
        switch (r.child()) {
            case 81: titles(r, t); break;
            case 82: content(r, t); break;
            case 112: r.reply(Tables.row(25, 1)); break;
            case 110: fileInfo(r); break;
            case 111: file(r, t); break;
            case 114: categories(r, t); break;
            case 115: list(r, t); break;
            default:
        }
    }

    /**
     * [145,81]: titles of a code (all when none), from the 1-based position 29 (0 or none: the
     * first), size 28 of them (0, none or -1: all); 22 is the key of a title's content
     */
    private void titles(Request r, RecordTable t) throws StandInError {
        String code = t.getString(27).trim();
        int size = parse(t.getString(28), 0), start = Math.max(1, parse(t.getString(29), 1)) - 1;
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] n : all()) {
            if (code.isEmpty() || code.equals(n[2])) {
                hits.add(n);
            }
        }
        if (start >= hits.size()) {
            throw new StandInError("结果集没有记录");
        }
        Tables.Rows rows = new Tables.Rows();
        for (String[] n : hits.subList(start, size > 0 ? Math.min(hits.size(), start + size) : hits.size())) {
            rows.add().put(21, n[1]).put(22, n[3]).put(23, n[3]);
        }
        r.reply(rows.table());
    }

    /** [145,82]: the content of the title */
    private void content(Request r, RecordTable t) throws StandInError {
        String title = t.getString(22);
        for (String[] n : all()) {
            if (n[3].equals(title)) {
                r.reply(Tables.row(22, title, 24, n[5]));
                return;
            }
        }
        throw new StandInError("资讯不存在");
    }

    /** [145,114]: the categories under a parent */
    private void categories(Request r, RecordTable t) throws StandInError {
        String parent = String.valueOf(t.getInt(72));
        Tables.Rows rows = new Tables.Rows();
        for (String[] c : categories) {
            if (c[1].equals(parent)) {
                rows.add().put(32, Integer.valueOf(c[0])).put(33, c[3]).put(74, Integer.valueOf(c[2]));
            }
        }
        if (rows.size() == 0) {
            throw new StandInError("结果集没有记录");
        }
        r.reply(rows.table());
    }

    /** [145,115]: the news of a category (32), from start (75), count (76) */
    private void list(Request r, RecordTable t) throws StandInError {
        String category = String.valueOf(t.getInt(32));
        int start = Math.max(0, t.getInt(75)), count = t.getInt(76) > 0 ? t.getInt(76) : 20;
        List<String[]> hits = new ArrayList<String[]>();
        for (String[] n : all()) {
            if (n[0].equals(category)) {
                hits.add(n);
            }
        }
        if (start >= hits.size()) {
            throw new StandInError("结果集没有记录");
        }
        Tables.Rows rows = new Tables.Rows();
        for (String[] n : hits.subList(start, Math.min(hits.size(), start + count))) {
            rows.add().put(23, n[3]).put(24, n[4]).put(73, n[1]);
        }
        r.reply(rows.table());
    }

    /** [145,110]: the name and type of the broker's notice file */
    private void fileInfo(Request r) throws StandInError {
        if (notices.isEmpty()) {
            throw new StandInError("结果集没有记录");
        }
        r.reply(Tables.row(20, notices.get(0)[0], 21, Integer.valueOf(notices.get(0)[1])));
    }

    /** [145,111]: the notice file's text, as the whole body */
    private void file(Request r, RecordTable t) throws StandInError {
        String name = t.getString(20);
        for (String[] n : notices) {
            if (n[0].equals(name)) {
                List<byte[]> one = new ArrayList<byte[]>();
                one.add(n[2].getBytes(StandardCharsets.UTF_8));
                r.reply(one);
                return;
            }
        }
        throw new StandInError("文件不存在");
    }

    private static int parse(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
