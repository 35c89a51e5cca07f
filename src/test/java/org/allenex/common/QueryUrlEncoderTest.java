/*
 * Checks that QueryUrlEncoder.decode reverses encode for IndexQuery, covering reserved URL
 * characters, candidates, weighted count, scoring and caching. It also reads a version-1 text and
 * refuses a text whose token count does not fit its version.
 */
package org.allenex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.allenex.client.IndexQuery;
import org.junit.Test;

public class QueryUrlEncoderTest {

    @Test
    public void decodeGivesBackTheEncodedQuery() throws IOException {
        IndexQuery query = IndexQuery.builder()
                .setQuery("+city:New York -(a^2) b/c#d%e&f=g?h,i")
                .setCandidates(Arrays.asList(Bytes.toBytes("r1"), Bytes.toBytes("r2")))
                .setWeightedCount("price-x")
                .build();

        String encoded = QueryUrlEncoder.encode(query);
        IndexQuery decoded = QueryUrlEncoder.decode(encoded);

        assertEquals(query, decoded);
        assertEquals("price-x", decoded.getWeightedCount());
        // The first '-' in the encoded text is followed by '_'.
        assertEquals(encoded.indexOf('-'), encoded.indexOf("-_"));

        IndexQuery scoring = IndexQuery.builder().setQuery("a:1").setScoring().setCaching(7).build();
        IndexQuery decodedScoring = QueryUrlEncoder.decode(QueryUrlEncoder.encode(scoring));
        assertEquals(scoring, decodedScoring);
        assertTrue(decodedScoring.isScoring());
    }

    @Test
    public void decodeReadsAVersion1Text() throws IOException {
        // A version-1 text of five tokens separated by _LMN_ decodes to the query city:oslo, with
        // count-only set and sampling not.
        IndexQuery decoded = QueryUrlEncoder.decode("1_LMN_city-_7oslo_LMN_1_LMN_0_LMN_0");

        assertEquals("city:oslo", decoded.getQuery());
        assertTrue(decoded.isCountOnly());
        assertFalse(decoded.isSampling());
    }

    @Test(expected = IOException.class)
    public void decodeRefusesTheTokenCountOfAnotherVersion() throws IOException {
        // Version 1 with seven tokens instead of five must throw IOException, not decode partly.
        QueryUrlEncoder.decode("1_LMN_a-_71_LMN_0_LMN_0_LMN_0_LMN_10_LMN_EMPTY_CANDIDATE");
    }
}
