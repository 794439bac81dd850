package com.selririx.themescape.server;

import com.selririx.themescape.shared.DocumentDTO;
import com.selririx.themescape.shared.QueryType;
import com.selririx.themescape.shared.ServiceException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the stand-in for the map server that the client talks to. It stands in for the
 * server's text search behind ExplicitQuery: BOOLEAN queries (words, "phrases", prefix*, * for
 * all, &amp; | ! and AND OR NOT, parentheses; adjacent terms are and-ed) over titles and content,
 * TITLES (a title prefix with *, else a title substring) and IDS (guids or ids). The rank is the
 * number of matched word occurrences, scaled to 0..32767.
 */
final class TextQuery {

    private static final Pattern TOKEN = Pattern.compile("\\s*(\"[^\"]*\"?|[()&|!]|[^\\s()&|!\"]+)");
    private static final int MIN_PREFIX = 3;

    private final DemoMap map;
    private final List<String> tokens = new ArrayList<String>();
    private final List<String> words = new ArrayList<String>();
    private int pos;

    private TextQuery(DemoMap map) {
        this.map = map;
    }

    static Map<Integer, Integer> run(DemoMap map, QueryType type, String query) throws ServiceException {
        Map<Integer, Integer> result = new LinkedHashMap<Integer, Integer>();
        if (query == null) {
            return result;
        }
        if (type == QueryType.IDS || type == QueryType.TITLES) {
            String q = query.trim().toLowerCase();
            for (DocumentDTO d : map.docs) {
                boolean hit = false;
                if (type == QueryType.IDS) {
                    for (String id : q.split("[\\s,]+")) {
                        hit |= id.equals(d.getGuid().toLowerCase()) || id.equals(String.valueOf(d.getId()));
                    }
                } else {
                    String title = d.getTitle().toLowerCase();
                    hit = q.endsWith("*") ? title.startsWith(q.substring(0, q.length() - 1)) : title.contains(q);
                }
                if (hit) {
                    result.put(d.getId(), 32767);
                }
            }
            return result;
        }
        TextQuery parser = new TextQuery(map);
        Matcher m = TOKEN.matcher(query);
        while (m.find() && m.end() > m.start()) {
            parser.tokens.add(m.group(1));
        }
        if (parser.tokens.isEmpty()) {
            throw new ServiceException("Invalid query: it is empty");
        }
        Map<Integer, Integer> hits = parser.or();
        if (parser.pos < parser.tokens.size()) {
            throw new ServiceException("Invalid query near '" + parser.tokens.get(parser.pos) + "'");
        }
        parser.checkFrequency();
        int max = 1;
        for (int score : hits.values()) {
            max = Math.max(max, score);
        }
        for (Map.Entry<Integer, Integer> e : hits.entrySet()) {
            result.put(e.getKey(), (int) (32767L * e.getValue() / max));
        }
        return result;
    }

    private Map<Integer, Integer> or() throws ServiceException {
        Map<Integer, Integer> left = and();
        while (accept("|") || accept("or")) {
            Map<Integer, Integer> right = and();
            for (Map.Entry<Integer, Integer> e : right.entrySet()) {
                Integer s = left.get(e.getKey());
                left.put(e.getKey(), s == null ? e.getValue() : s + e.getValue());
            }
        }
        return left;
    }

    private Map<Integer, Integer> and() throws ServiceException {
        Map<Integer, Integer> left = not();
        while (pos < tokens.size() && !")".equals(tokens.get(pos)) && !"|".equals(tokens.get(pos))
                && !"or".equalsIgnoreCase(tokens.get(pos))) {
            if (!accept("&")) {
                accept("and");
            }
            Map<Integer, Integer> right = not();
            Map<Integer, Integer> both = new LinkedHashMap<Integer, Integer>();
            for (Map.Entry<Integer, Integer> e : left.entrySet()) {
                if (right.containsKey(e.getKey())) {
                    both.put(e.getKey(), e.getValue() + right.get(e.getKey()));
                }
            }
            left = both;
        }
        return left;
    }

    private Map<Integer, Integer> not() throws ServiceException {
        if (accept("!") || accept("not")) {
            Map<Integer, Integer> negated = not();
            Map<Integer, Integer> rest = new LinkedHashMap<Integer, Integer>();
            for (DocumentDTO d : map.docs) {
                if (!negated.containsKey(d.getId())) {
                    rest.put(d.getId(), 0);
                }
            }
            return rest;
        }
        if (pos >= tokens.size()) {
            throw new ServiceException("Invalid query: it ends with an operator");
        }
        String token = tokens.get(pos++);
        if (token.equals("(")) {
            Map<Integer, Integer> inner = or();
            if (!accept(")")) {
                throw new ServiceException("Invalid query: a parenthesis is not closed");
            }
            return inner;
        }
        if (token.length() == 1 && "()&|".contains(token)) {
            throw new ServiceException("Invalid query near '" + token + "'");
        }
        if (token.startsWith("\"") && (token.length() == 1 || !token.endsWith("\""))) {
            throw new ServiceException("Invalid query: a quote is not closed");
        }
        return match(token.startsWith("\"") ? token.substring(1, token.length() - 1) : token);
    }

    /** Documents holding the word, prefix or phrase, scored by its occurrences. */
    private Map<Integer, Integer> match(String term) throws ServiceException {
        Map<Integer, Integer> hits = new LinkedHashMap<Integer, Integer>();
        List<String> phrase = DemoMap.tokens(term);
        boolean all = term.trim().equals("*");
        boolean prefix = !all && term.endsWith("*") && phrase.size() == 1;
        if (prefix && phrase.get(0).length() < MIN_PREFIX) {
            throw new ServiceException("Query expansion too broad: '" + term + "'");
        }
        if (!prefix && phrase.size() == 1) {
            words.add(phrase.get(0));
        }
        for (int i = 0; i < map.docs.length; i++) {
            int n = 0;
            List<String> text = map.words.get(i);
            for (int w = 0; w < text.size(); w++) {
                if (all || prefix && text.get(w).startsWith(phrase.get(0))) {
                    n++;
                } else if (!phrase.isEmpty() && w + phrase.size() <= text.size()
                        && text.subList(w, w + phrase.size()).equals(phrase)) {
                    n++;
                }
            }
            if (n > 0) {
                hits.put(map.docs[i].getId(), all ? 1 : n);
            }
        }
        return hits;
    }

    private boolean accept(String token) {
        if (pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(token)) {
            pos++;
            return true;
        }
        return false;
    }

    /** A query made only of words that more than half the documents hold is refused. */
    private void checkFrequency() throws ServiceException {
        if (words.isEmpty()) {
            return;
        }
        for (String w : words) {
            int df = 0;
            for (Map<String, Integer> c : map.counts) {
                df += c.containsKey(w) ? 1 : 0;
            }
            if (df * 2 <= map.docs.length) {
                return;
            }
        }
        throw new ServiceException("Query has too frequent terms: " + new TreeSet<String>(words));
    }
}
