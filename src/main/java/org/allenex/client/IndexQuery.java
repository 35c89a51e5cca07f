/*
 * Describes an index query: the query string, flags for count-only, sampling, scoring and
 * weighted-count modes, an optional list of candidate row keys, and a caching hint. Callers get
 * one through the generic Builder. Its build method checks that the chosen modes fit together,
 * then copies its fields onto a new instance through the protected setters. Outside callers see
 * only getters. getCaching works its value out from the mode flags rather than returning the
 * stored number. equals compares candidate byte arrays by content, while toString prints only how
 * many there are.
 */
package org.allenex.client;

import com.google.common.base.Preconditions;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.hbase.util.Bytes;
import org.allenex.schema.Term;

public class IndexQuery {

    private static final Log LOG = LogFactory.getLog(IndexQuery.class);

    public static final int DEFAULT_LIMIT = 1000000;

    /**
     * Defaults that Builder.reset restores for the two should-match thresholds.
     */
    public static final int DEFAULT_MINNUMSHOULDMATCH = 0;
    public static final int DEFAULT_MINSCORESHOULDMATCH = 0;

    protected String query;

    private boolean countOnly;

    private boolean sampling;

    /**
     * Raw value behind getCaching, which can override it; it is set to the candidate count
     * whenever a non-null candidate list is set.
     */
    private int caching;

    private boolean scoring;

    private List<byte[]> candidates;

    private String weightedCount;

    private int minimumNumberShouldMatch;

    private float minimumScoreShouldMatch;

    private List<Term> interestTerms;

    public static Builder builder() {
        return new Builder<>();
    }

    public String getQuery() {
        return query;
    }

    public boolean isCountOnly() {
        return countOnly;
    }

    public boolean isSampling() {
        return sampling;
    }

    public boolean isScoring() {
        return scoring;
    }

    public int getCaching() {
        // Count-only and weighted-count queries report 0. Otherwise a positive stored value wins
        // and anything else falls back to 32, so caching 0 gives 32 and caching 500 gives 500.
        if (!countOnly && weightedCount == null) {
            return caching > 0 ? caching : 32;
        } else {
            return 0;
        }
    }

    protected IndexQuery setQuery(String query) {
        this.query = query;
        return this;
    }

    protected IndexQuery setCountOnly(boolean countOnly) {
        this.countOnly = countOnly;
        return this;
    }

    protected IndexQuery setSampling(boolean sampling) {
        this.sampling = sampling;
        return this;
    }

    protected IndexQuery setScoring(boolean scoring) {
        this.scoring = scoring;
        return this;
    }

    public List<byte[]> getCandidates() {
        return candidates;
    }

    /**
     * A non-null list overwrites caching with its size, so a query given 5 candidates caches 5
     * whatever setCaching stored earlier; a null list leaves caching alone.
     */
    protected IndexQuery setCandidates(List<byte[]> candidates) {
        this.candidates = candidates;
        if (candidates != null) {
            caching = candidates.size();
        }
        return this;
    }

    protected IndexQuery setWeightedCount(String weightedCount) {
        this.weightedCount = weightedCount;
        return this;
    }

    public String getWeightedCount() {
        return weightedCount;
    }

    protected IndexQuery setCaching(int caching) {
        this.caching = caching;
        return this;
    }

    protected IndexQuery setInterestTerms(List<Term> interestTerms) {
        this.interestTerms = interestTerms;
        return this;
    }

    public int getMinimumNumberShouldMatch() {
        return minimumNumberShouldMatch;
    }

    public float getMinimumScoreShouldMatch() {
        return minimumScoreShouldMatch;
    }

    public List<Term> getInterestTerms() {
        return interestTerms;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexQuery that = (IndexQuery) o;
        // Candidates go through compareCandidate because List.equals on byte arrays would compare
        // array references, not contents.
        return countOnly == that.countOnly &&
                sampling == that.sampling &&
                scoring == that.scoring &&
                caching == that.caching &&
                minimumNumberShouldMatch == that.minimumNumberShouldMatch &&
                Float.compare(that.minimumScoreShouldMatch, minimumScoreShouldMatch) == 0 &&
                Objects.equals(query, that.query) &&
                Objects.equals(weightedCount, that.weightedCount) &&
                Objects.equals(interestTerms, that.interestTerms) &&
                compareCandidate(that);
    }

    /**
     * Equal when both lists are null, or when both have the same size and matching bytes at each
     * index; order matters, so [a, b] and [b, a] differ.
     */
    private boolean compareCandidate(IndexQuery that) {
        if (candidates == null && that.candidates == null) return true;
        if (candidates != null && that.candidates == null) return false;
        if (candidates == null && that.candidates != null) return false;
        if (candidates.size() != that.candidates.size()) return false;
        for (int i = 0; i < candidates.size(); i++) {
            if (!Bytes.equals(candidates.get(i), that.candidates.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Candidates are left out of the hash. Equal queries still hash alike, because every field
        // used here also takes part in equals.
        return Objects.hash(query, countOnly, sampling, scoring, caching, weightedCount, minimumNumberShouldMatch, minimumScoreShouldMatch, interestTerms);
    }

    @Override
    public String toString() {
        // Prints only the candidate count, 0 when the list is null, so the byte arrays stay out of
        // the text.
        return "IndexQuery{" +
                "query='" + query + '\'' +
                ", countOnly=" + countOnly +
                ", sampling=" + sampling +
                ", caching=" + caching +
                ", minimumNumberShouldMatch=" + minimumNumberShouldMatch +
                ", minimumScoreShouldMatch=" + minimumScoreShouldMatch +
                ", interestTerms=" + interestTerms +
                ", candidates size=" + (candidates != null ? candidates.size() : 0) +
                '}';
    }

    /**
     * Self-typed builder: B is the concrete builder type, so chained setters keep returning it,
     * and Q is the query type build returns; LemonQuery.Builder binds both to its own types.
     */
    public static class Builder<Q extends IndexQuery, B extends Builder<Q, B>> {

        protected String query;

        protected boolean countOnly;

        protected boolean sampling;

        protected boolean scoring;

        protected int caching;

        protected List<byte[]> candidates;

        protected int minimumNumberShouldMatch;

        protected float minimumScoreShouldMatch;

        protected List<Term> interestTerms;

        protected String weightedCount;

        public B setQuery(String queryString) {
            this.query = queryString;
            return getThis();
        }

        public B setCountOnly() {
            this.countOnly = true;
            return getThis();
        }

        public B setCountOnly(boolean countOnly) {
            this.countOnly = countOnly;
            return getThis();
        }

        public B setScoring() {
            this.scoring = true;
            return getThis();
        }

        public B setScoring(boolean scoring) {
            this.scoring = scoring;
            return getThis();
        }

        /**
         * As in the query's own setter, a non-null list also sets caching to its size; the list
         * reference is stored as given.
         */
        public B setCandidates(List<byte[]> candidates) {
            this.candidates = candidates;
            if (candidates != null) {
                this.caching = candidates.size();
            }
            return getThis();
        }

        public B setSampling() {
            this.sampling = true;
            return getThis();
        }

        public B setSampling(boolean sampling) {
            this.sampling = sampling;
            return getThis();
        }

        public B setCaching(int caching) {
            this.caching = caching;
            return getThis();
        }

        public B setWeightedCount(String weightedCount) {
            this.weightedCount = weightedCount;
            return getThis();
        }

        /**
         * Throws IllegalStateException for a null or empty query string; count-only combined with
         * caching or scoring only logs a warning here.
         */
        public Q build() {
            Preconditions.checkState(!StringUtils.isEmpty(this.query), "Condition should not be empty");
            if (countOnly) {
                if (caching > 0) {
                    LOG.warn("Caching should not be set for count only query");
                }
                if (scoring) {
                    LOG.warn("Scoring is invalid for count only query");
                }
            }

            // A weighted count must be non-empty and excludes count-only, scoring and sampling.
            if (weightedCount != null) {
                Preconditions.checkState(!StringUtils.isEmpty(weightedCount), "weightedCount should not be empty");
                Preconditions.checkState(!countOnly, "countOnly can't be set When weightedCount is set");
                Preconditions.checkState(!scoring, "Scoring can't be set When weightedCount is set");
                Preconditions.checkState(!sampling, "Sampling can't be set When weightedCount is set");
            }


            // A candidate list must hold at least one key and cannot be combined with sampling.
            if (candidates != null) {
                Preconditions.checkState(candidates.size() > 0, "candidates could not be empty");
                Preconditions.checkState(candidates.size() > 0 && !sampling, "candidates query could not be sampling");
            }

            // Sampling and scoring cannot both be set.
            Preconditions.checkState(!sampling || !scoring, "scoring query could not be sampling");
            IndexQuery qr = new IndexQuery();
            // setCandidates runs after setCaching, so the candidate count replaces the builder's
            // caching: setCandidates with 5 keys and then setCaching(100) still yields caching 5.
            qr.setQuery(query).setCountOnly(countOnly)
                    .setSampling(sampling)
                    .setScoring(scoring)
                    .setInterestTerms(interestTerms)
                    .setCaching(caching)
                    .setCandidates(candidates)
                    .setWeightedCount(weightedCount);
            // Unchecked cast of a plain IndexQuery to Q; LemonQuery.Builder overrides build to
            // create a LemonQuery instead.
            return (Q) qr;
        }

        /**
         * Puts every field back to its default so the builder can be reused; the two should-match
         * thresholds return to the DEFAULT_ constants.
         */
        public B reset() {
            this.query = null;
            this.countOnly = false;
            this.sampling = false;
            this.scoring = false;
            this.interestTerms = null;
            this.caching = 0;
            this.candidates = null;
            this.minimumNumberShouldMatch = DEFAULT_MINNUMSHOULDMATCH;
            this.minimumScoreShouldMatch = DEFAULT_MINSCORESHOULDMATCH;
            this.weightedCount = null;
            return getThis();
        }

        /**
         * Unchecked cast that lets base-class setters return the concrete builder type B.
         */
        public B getThis() {
            return (B) this;
        }
    }
}
