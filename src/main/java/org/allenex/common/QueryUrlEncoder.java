/*
 * Turns an IndexQuery into one text string and back; LemonRequestWrapper uses it for 'J'-encoded
 * query qualifiers. encode writes version "2" and the query fields separated by _LMN_, passing
 * text fields through encodeString, which replaces each of fourteen URL- and query-syntax
 * characters with '-', '_' and a one-character code. decode splits on _LMN_, checks the token
 * count for the version and undoes the escaping with decodeString. Candidate lists use their own
 * separator and an EMPTY_CANDIDATE marker.
 */
package org.allenex.common;

import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.allenex.client.IndexQuery;

public class QueryUrlEncoder {
    
    public static final char SPACE = ' ';
    public static final char LEFT_PARENTHESIS = '(';
    public static final char RIGHT_PARENTHESIS = ')';
    public static final char WEIGHT = '^';
    public static final char PLUS = '+';
    public static final char MINUS = '-';
    public static final char COLON = ':';
    public static final char SLASH = '/';
    public static final char HASHTAG = '#';
    public static final char PERCENT = '%';
    public static final char AND = '&';
    public static final char EQUALS = '=';
    public static final char QUESTION = '?';
    public static final char COMMA = ',';
    
    /**
     * Characters that encodeString escapes, each with a one-character code below; ESCAPE_CHARS
     * must hold the same codes for decodeString to recognize them.
     */
    final static Set<Character> SENSITIVE_CHARS = new HashSet<Character>();
    final static char SPACE_ESCAPE = '1';
    final static char LEFT_PARENTHESIS_ESCAPE = '2';
    final static char RIGHT_PARENTHESIS_ESCAPE = '3';
    final static char WEIGHT_ESCAPE = '4';
    final static char PLUS_ESCAPE = '5';
    final static char MINUS_ESCAPE = '6';
    final static char COLON_ESCAPE = '7';
    final static char SLASH_ESCAPE = '8';
    final static char HASHTAG_ESCAPE = '9';
    final static char PERCENT_ESCAPE = 'a';
    final static char AND_ESCAPE = 'b';
    final static char EQUALS_ESCAPE = 'c';
    final static char QUESTION_ESCAPE = 'd';
    final static char COMMA_ESCAPE = 'e';
    
    /**
     * Version 1 carries version, q, countOnly, sampling and caching (5 tokens). Version 2 adds
     * scoring and candidates, plus an optional weightedCount, giving 7 or 8 tokens.
     */
    final static String V1 = "1";
    final static int V1_PARAMS = 5;
    final static String V2 = "2";
    final static int V2_PARAMS_REQUIRED_UPPERBOUND = 8;
    final static int V2_PARAMS_REQUIRED_LOWERBOUND = 7;
    
    /**
     * Marker for an absent or empty candidate list, which decodeCandidates maps back to null;
     * candidates within a list are joined with SPLITTER_CANDIDATE.
     */
    final static String EMPTY_CANDIDATE = "EMPTY_CANDIDATE";
    final static String SPLITTER_CANDIDATE = "_CANDIDATE_";
    
    final static String EMPTY_WEIGHTEDCOUNT = "EMPTY_WEIGHTEDCOUNT";
    
    final static Set<Character> ESCAPE_CHARS;
    
    static {
        SENSITIVE_CHARS.add(SPACE);
        SENSITIVE_CHARS.add(LEFT_PARENTHESIS);
        SENSITIVE_CHARS.add(RIGHT_PARENTHESIS);
        SENSITIVE_CHARS.add(WEIGHT);
        SENSITIVE_CHARS.add(PLUS);
        SENSITIVE_CHARS.add(MINUS);
        SENSITIVE_CHARS.add(COLON);
        SENSITIVE_CHARS.add(SLASH);
        SENSITIVE_CHARS.add(HASHTAG);
        SENSITIVE_CHARS.add(PERCENT);
        SENSITIVE_CHARS.add(AND);
        SENSITIVE_CHARS.add(EQUALS);
        SENSITIVE_CHARS.add(QUESTION);
        SENSITIVE_CHARS.add(COMMA);
        
        ESCAPE_CHARS = new HashSet<>();
        ESCAPE_CHARS.add(SPACE_ESCAPE);
        ESCAPE_CHARS.add(LEFT_PARENTHESIS_ESCAPE);
        ESCAPE_CHARS.add(RIGHT_PARENTHESIS_ESCAPE);
        ESCAPE_CHARS.add(WEIGHT_ESCAPE);
        ESCAPE_CHARS.add(PLUS_ESCAPE);
        ESCAPE_CHARS.add(MINUS_ESCAPE);
        ESCAPE_CHARS.add(COLON_ESCAPE);
        ESCAPE_CHARS.add(SLASH_ESCAPE);
        ESCAPE_CHARS.add(HASHTAG_ESCAPE);
        ESCAPE_CHARS.add(PERCENT_ESCAPE);
        ESCAPE_CHARS.add(AND_ESCAPE);
        ESCAPE_CHARS.add(EQUALS_ESCAPE);
        ESCAPE_CHARS.add(QUESTION_ESCAPE);
        ESCAPE_CHARS.add(COMMA_ESCAPE);
    };
    
    /**
     * Field separator. Boolean fields are written as TRUE or FALSE and read back as true only when
     * the token equals TRUE.
     */
    final static String SPLITTER = "_LMN_";
    final static String TRUE = "1";
    final static String FALSE = "0";
    
    /**
     * Writes the V2 layout: version, q, countOnly, sampling, scoring, caching, candidates and
     * weightedCount, with SPLITTER between each. For q "a:b", countOnly false, sampling true,
     * scoring false, caching 100 and no candidates, the result begins
     * 2_LMN_a-_7b_LMN_0_LMN_1_LMN_0_LMN_100_LMN_EMPTY_CANDIDATE_LMN_. A null or empty q or
     * weightedCount adds no characters, which leaves separators adjacent.
     */
    public static String encode(IndexQuery query) {
        StringBuilder builder = new StringBuilder();
        builder.append(V2);
        builder.append(SPLITTER);
        
        //q
        String q = query.getQuery();
        encodeString(builder, q);
        builder.append(SPLITTER);
        
        //countOnly
        builder.append(query.isCountOnly() ? TRUE : FALSE);
        builder.append(SPLITTER);
        
        //sampling
        builder.append(query.isSampling() ? TRUE : FALSE);
        builder.append(SPLITTER);
        
        //scoring
        builder.append(query.isScoring() ? TRUE : FALSE);
        builder.append(SPLITTER);
        
        //caching
        builder.append(query.getCaching() + "");
        builder.append(SPLITTER);
        
        //candidates
        builder.append(encodeCandidates(query.getCandidates()));
        builder.append(SPLITTER);
        
        //weightedCount
        encodeString(builder, query.getWeightedCount());
        return builder.toString();
    }
    
    /**
     * Takes the version from the first token, then reads the fields in order. Only version "2"
     * reads scoring and weightedCount, and candidates are read whenever a token remains after
     * caching. For example, 1_LMN_q_LMN_1_LMN_0_LMN_50 gives query q, countOnly true, sampling
     * false and caching 50. A wrong token count throws IOException, and a non-numeric caching
     * token throws NumberFormatException from Integer.valueOf.
     */
    public static IndexQuery decode(String query) throws IOException {
        
        String[] ss = StringUtils.splitByWholeSeparator(query, SPLITTER);
        int offset = 0;
        String v = ss[offset++];
        if (V1.equals(v)) {
            if (ss.length != V1_PARAMS) {
                throw new IOException("Could not decode query " + query + " for version " + V1);
            }
        } else {
            // V2 or higher version
            if (ss.length < V2_PARAMS_REQUIRED_LOWERBOUND || ss.length > V2_PARAMS_REQUIRED_UPPERBOUND) {
                throw new IOException("Could not decode query " + query + " for version " + V2
                        + ", Params is " + ss.length);
            }
        }
        
        IndexQuery.Builder b = IndexQuery.builder();
        
        //q
        String q = ss[offset++];
        b.setQuery(decodeString(q));
        
        //countOnly
        String countOnly = ss[offset++];
        b.setCountOnly(TRUE.equals(countOnly));
        
        //sampling
        String sampling = ss[offset++];
        b.setSampling(TRUE.equals(sampling));
        
        if (V2.equals(v)) {
            //scoring
            String scoring = ss[offset++];
            b.setScoring(TRUE.equals(scoring));
        }
        
        //caching
        String caching = ss[offset++];
        b.setCaching(Integer.valueOf(caching));
        
        if (ss.length > offset) {
            //candidates
            String candidateStr = ss[offset++];
            b.setCandidates(decodeCandidates(candidateStr));
        }
        
        if (V2.equals(v) && ss.length > offset) {
            //weightedCount
            String weightedCountStr = ss[offset++];
            b.setWeightedCount(decodeString(weightedCountStr));
        }
        return b.build();
    }
    
    /**
     * Converts each candidate with Bytes.toString and joins them with SPLITTER_CANDIDATE, without
     * escaping. For example, ["a", "b"] becomes a_CANDIDATE_b, and a null or empty list becomes
     * EMPTY_CANDIDATE.
     */
    static String encodeCandidates(List<byte[]> candidates) {
        if (candidates == null || candidates.size() == 0) {
            return EMPTY_CANDIDATE;
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < candidates.size(); i++) {
                builder.append(Bytes.toString(candidates.get(i)));
                if (i < candidates.size() - 1) {
                    builder.append(SPLITTER_CANDIDATE);
                }
            }
            return builder.toString();
        }
    }
    
    /**
     * Maps a null or empty weightedCount to the EMPTY_WEIGHTEDCOUNT marker, which
     * decodeWeightedCount maps back to null.
     */
    static String encodeWeightedCount(String weightedCount) {
        if (StringUtils.isEmpty(weightedCount)) {
            return EMPTY_WEIGHTEDCOUNT;
        }
        return weightedCount;
    }
    
    /**
     * Reverses encodeCandidates. String.split reads _CANDIDATE_ as a regex with no special
     * characters, so it splits literally and drops trailing empty pieces. A string that yields no
     * pieces, such as _CANDIDATE_ alone, fails the precondition with IllegalArgumentException.
     */
    static List<byte[]> decodeCandidates(String candidateStr) {
        if (EMPTY_CANDIDATE.equals(candidateStr)) {
            return null;
        }
        String[] candidates = candidateStr.split(SPLITTER_CANDIDATE);
        Preconditions.checkArgument(candidates.length > 0, "candidates number should be positive, impossible here!");
        List<byte[]> candidateList = new ArrayList<>(candidates.length);
        for (String candidate: candidates) {
            candidateList.add(Bytes.toBytes(candidate));
        }
        return candidateList;
    }
    
    static String decodeWeightedCount(String weightedCountStr) {
        if (EMPTY_WEIGHTEDCOUNT.equals(weightedCountStr)) {
            return null;
        }
        return weightedCountStr;
    }
    
    /**
     * Two-character prefix that starts every escape. Because '-' is itself sensitive, a literal
     * '-' is always escaped, so encoded text never holds a bare prefix.
     */
    static final char PRE_CHAR_1 = '-';
    static final char PRE_CHAR_2 = '_';
    
    /**
     * Appends s with each sensitive character replaced by "-_" plus its code and copies all other
     * characters; null or empty input appends nothing. For example, "a-_1" becomes "a-_6_1": the
     * '-' turns into -_6 while '_' and '1' stay, so decodeString cannot mistake the original "-_1"
     * for an escaped space.
     */
    static void encodeString(StringBuilder builder, String s) {
        if (s == null || s.length() == 0) {
            return;
        }
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (!SENSITIVE_CHARS.contains(c)) {
                builder.append(c);
                continue;
            }
            builder.append(PRE_CHAR_1);
            builder.append(PRE_CHAR_2);
            
            switch (c) {
            case SPACE:
                builder.append(SPACE_ESCAPE);
                break;
            case LEFT_PARENTHESIS:
                builder.append(LEFT_PARENTHESIS_ESCAPE);
                break;
            case RIGHT_PARENTHESIS:
                builder.append(RIGHT_PARENTHESIS_ESCAPE);
                break;
            case WEIGHT:
                builder.append(WEIGHT_ESCAPE);
                break;
            case PLUS:
                builder.append(PLUS_ESCAPE);
                break;
            case MINUS:
                builder.append(MINUS_ESCAPE);
                break;
            case COLON:
                builder.append(COLON_ESCAPE);
                break;
            case SLASH:
                builder.append(SLASH_ESCAPE);
                break;
            case HASHTAG:
                builder.append(HASHTAG_ESCAPE);
                break;
            case PERCENT:
                builder.append(PERCENT_ESCAPE);
                break;
            case AND:
                builder.append(AND_ESCAPE);
                break;
            case EQUALS:
                builder.append(EQUALS_ESCAPE);
                break;
            case QUESTION:
                builder.append(QUESTION_ESCAPE);
                break;
            case COMMA:
                builder.append(COMMA_ESCAPE);
                break;
            }
        }
        
    }
    
    /**
     * Reverses encodeString and returns null, not an empty string, for null or empty input. On
     * "-_" followed by a known code it appends the original character and skips the two following
     * characters. A '-' with fewer than two characters after it, or followed by '_' and an unknown
     * code, is kept, and the rest is read normally.
     */
    static String decodeString(String s) {
        if (s == null || s.length() == 0) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        char[] chars = s.toCharArray();
        int cl = chars.length;
        for (int i = 0; i < cl; i++) {
            char c = chars[i];
            if (PRE_CHAR_1 == c) {
                if (cl <= i + 2) {
                    builder.append(c);
                    continue;
                }
                
                if (PRE_CHAR_2 == chars[i + 1]) {
                    char ec = chars[i + 2];
                    if (!ESCAPE_CHARS.contains(ec)) {
                        builder.append(c);
                        continue;
                    }
                    
                    switch (ec) {
                    case SPACE_ESCAPE:
                        builder.append(SPACE);
                        break;
                    case LEFT_PARENTHESIS_ESCAPE:
                        builder.append(LEFT_PARENTHESIS);
                        break;
                    case RIGHT_PARENTHESIS_ESCAPE:
                        builder.append(RIGHT_PARENTHESIS);
                        break;
                    case WEIGHT_ESCAPE:
                        builder.append(WEIGHT);
                        break;
                    case PLUS_ESCAPE:
                        builder.append(PLUS);
                        break;
                    case MINUS_ESCAPE:
                        builder.append(MINUS);
                        break;
                    case COLON_ESCAPE:
                        builder.append(COLON);
                        break;
                    case SLASH_ESCAPE:
                        builder.append(SLASH);
                        break;
                    case HASHTAG_ESCAPE:
                        builder.append(HASHTAG);
                        break;
                    case PERCENT_ESCAPE:
                        builder.append(PERCENT);
                        break;
                    case AND_ESCAPE:
                        builder.append(AND);
                        break;
                    case EQUALS_ESCAPE:
                        builder.append(EQUALS);
                        break;
                    case QUESTION_ESCAPE:
                        builder.append(QUESTION);
                        break;
                    case COMMA_ESCAPE:
                        builder.append(COMMA);
                        break;
                    }
                    // Consumes the '_' and the code, and the loop's own increment then moves past
                    // the escape.
                    i += 2;
                }
            } else {
                builder.append(c);
            }
        }
        
        return builder.toString();
    }
    
}
