// Stand-in for the AMap search SDK (com.amap.api.services.poisearch.VisualSearchResult): a visual-search answer, never produced here.
package com.amap.api.services.poisearch;

public class VisualSearchResult {
}
