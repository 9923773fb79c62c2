package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.common.Comparator;
import com.google.zxing.qrcode.detector.FinderPattern;

/**
 * Orders finder patterns by estimated module size, largest first, as the grouping in
 * MultiFinderPatternFinder expects (it reads a - b as a non-negative difference).
 */
final class ModuleSizeComparator implements Comparator {

  public int compare(Object center1, Object center2) {
    float value = ((FinderPattern) center2).getEstimatedModuleSize()
        - ((FinderPattern) center1).getEstimatedModuleSize();
    return value < 0.0 ? -1 : value > 0.0 ? 1 : 0;
  }
}
