package com.obnero.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The rule the base url of a request rests on
 */
class URIUtilTest {

    @Test
    void cleanUriFoldsRunsOfSlashesAndDropsTheTrailingOne() {
        // Null and a lone "/" both give "", because the trailing slash is dropped after folding.
        assertEquals("", URIUtil.cleanUri(null));
        assertEquals("/qa/app1/isalive", URIUtil.cleanUri("//qa///app1/isalive/"));
        assertEquals("", URIUtil.cleanUri("/"));
    }
}
