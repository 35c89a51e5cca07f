package org.allenex.stub;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.hadoop.hbase.DoNotRetryIOException;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.schema.Term;

/**
 * Stand-in for the index service's server: its reading of a query, not the full query engine.
 * The text is whitespace-separated clauses field:value, each matching the rows indexed with
 * Term.valueOf(field, value). A clause with '+' must match and one with '-' must not; with no '+'
 * clause a row matches when any plain clause does. A row's score is the number of '+' and plain
 * clauses it matches. Candidates restrict the matches to those rows; a weighted count adds up
 * the integer values of the matches' terms in that field.
 */
final class Condition {
    private final List<String> must = new ArrayList<>();
    private final List<String> mustNot = new ArrayList<>();
    private final List<String> should = new ArrayList<>();
    private final Set<ByteBuffer> candidates;
    private final String weightedPrefix;

    Condition(String text, List<byte[]> candidates, String weightedCount) throws IOException {
        for (String clause : text.trim().split("\\s+")) {
            List<String> list = should;
            if (clause.startsWith("+") || clause.startsWith("-")) {
                list = clause.startsWith("+") ? must : mustNot;
                clause = clause.substring(1);
            }
            int colon = clause.indexOf(Term.SEPARATOR);
            if (colon <= 0) {
                throw new DoNotRetryIOException("Illegal query clause " + clause);
            }
            Term term = Term.valueOf(clause.substring(0, colon), clause.substring(colon + 1));
            list.add(Bytes.toString(term.toBytes()));
        }
        this.candidates = candidates == null ? null
                : candidates.stream().map(ByteBuffer::wrap).collect(Collectors.toSet());
        this.weightedPrefix = weightedCount == null ? null : weightedCount + Term.SEPARATOR;
    }

    /**
     * The row's score, or -1 when it does not match.
     */
    int score(byte[] row, Set<String> terms) {
        if (candidates != null && !candidates.contains(ByteBuffer.wrap(row))) {
            return -1;
        }
        if (!terms.containsAll(must) || mustNot.stream().anyMatch(terms::contains)) {
            return -1;
        }
        int matched = (int) should.stream().filter(terms::contains).count();
        if (must.isEmpty() && matched == 0) {
            return -1;
        }
        return must.size() + matched;
    }

    int weight(Set<String> terms) {
        int weight = 0;
        if (weightedPrefix != null) {
            for (String term : terms) {
                if (term.startsWith(weightedPrefix) && term.substring(weightedPrefix.length()).matches("-?\\d+")) {
                    weight += Integer.parseInt(term.substring(weightedPrefix.length()));
                }
            }
        }
        return weight;
    }

    /**
     * The number of matches, or their weight for a weighted count.
     */
    int count(List<InvertedIndexStore.Match> matches) {
        return matches.stream().mapToInt(m -> weightedPrefix == null ? 1 : m.weight).sum();
    }
}
