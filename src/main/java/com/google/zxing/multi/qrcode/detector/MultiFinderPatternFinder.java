package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.Collections;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This class attempts to find finder patterns in a QR Code. Finder patterns are the square
 * markers at three corners of a QR Code.
 * 此类尝试找到QR码中的查找器模式。查找器模式是QR码的三个角上的正方形标记。
 * <p>
 * In contrast to FinderPatternFinder, this class will return an array of all possible
 * QR code locations in the image.
 * <p>
 * Use the TRY_HARDER hint to ask for a more thorough detection.
 * 使用TRY_HARDER提示获取更彻底的检测。
 */
final class MultiFinderPatternFinder extends FinderPatternFinder {

  // Shared empty result
  private static final FinderPatternInfo[] EMPTY_RESULT_ARRAY = new FinderPatternInfo[0];

  MultiFinderPatternFinder(BitMatrix image) {
    super(image);
  }

  /**
   * Groups the candidate centers into triples of similar module size whose
   * distances form a plausible QR code layout.
   * 将候选中心点分组为模块大小相近、距离符合QR码布局的三元组。
   * @return the groups of three finder patterns that were found.
   * @throws NotFoundException if fewer than 3 candidates exist or no group fits
   */ 
  private FinderPattern[][] selectBestPatterns() throws NotFoundException {
	    // Reads the candidates gathered by handlePossibleCenter during the row scan, so this only
	    // gives results once findMulti has scanned the rows.
	    Vector patternInfo = getPossibleCenters();
	    int max = patternInfo.size();

	    FinderPattern[][] groups;
	    if (max < 3) {
	    	//Couldn't find enough finder patterns
	    	//找不到足够的查找器模式
	    	throw NotFoundException.getNotFoundInstance();
	    } 
	    else if (max == 3) {
	    	// With exactly three candidates they form the single group as they are, with no size
	    	// or geometry check and in list order.
	    	groups = new FinderPattern[1][3];
	    	groups[0][0] = (FinderPattern) patternInfo.elementAt(0);
	    	groups[0][1] = (FinderPattern) patternInfo.elementAt(1);
	    	groups[0][2] = (FinderPattern) patternInfo.elementAt(2);
	    } 
	    else {
	    	
		    // Sort by module size, then try every triple of candidates.
		    // 按模块大小排序，然后尝试每一组三个候选点。
		    Collections.insertionSort(patternInfo, new ModuleSizeComparator());
   	        Vector results = new Vector();
		    // i stops at max-2 and j at max-1, so at least two later entries remain for j and k.
		    for (int i = 0; i < max-2; i++) {
		   	    FinderPattern a = (FinderPattern) patternInfo.elementAt(i);
			    // Null entries in the candidate list are skipped in every position of the triple.
			    if (a == null) {
			    	continue;
			    }
			    for (int j = i+1; j < max-1; j++) {
			    	FinderPattern b = (FinderPattern) patternInfo.elementAt(j);
			    	if (b == null) {
			    		continue;
			    	}
				    // Two centers : A and B
				    //如果两个中心点的大小相差太大，则忽略其余的查找器模式（已按大小排序）。
				    float tmpVal1 = a.getEstimatedModuleSize() - b.getEstimatedModuleSize();
				    float tmpVal2 = Math.min(a.getEstimatedModuleSize(), b.getEstimatedModuleSize());
				    // The inner loop stops at the first pair whose sizes differ by more than 0.5
				    // and by at least 5% of the smaller size. For example, 10.0 and 9.0 differ by
				    // 1.0, which is 0.11 of 9.0, so the loop breaks. Sizes of 2.0 and 2.4 are
				    // always kept because they differ by no more than 0.5.
				    if ((Math.abs(a.getEstimatedModuleSize() - b.getEstimatedModuleSize()) > 0.5f) && ( (tmpVal1/tmpVal2) >= 0.05f)) {
			    		break;
			    	}
       
			    	for (int k = j+1; k < max; k++) {	 
				        FinderPattern c = (FinderPattern) patternInfo.elementAt(k);
				        if (c == null) {
				          continue;
				        }
		    
	    			    // Three centers : A, B and C
				        //如果两个中心点的大小相差太大，则忽略其余的查找器模式（已按大小排序）。
				        tmpVal1 = b.getEstimatedModuleSize() - c.getEstimatedModuleSize();
				        tmpVal2 = Math.min(b.getEstimatedModuleSize(), c.getEstimatedModuleSize());
				        // This applies the same size rule to b and c, ending the k loop at the
				        // first pair that fails it.
				        if ((Math.abs(b.getEstimatedModuleSize() - c.getEstimatedModuleSize()) > 0.5f) && ( (tmpVal1/tmpVal2) >= 0.05f)) {
					    	break;
				        }
					      
				        FinderPattern[] group = new FinderPattern[3];
				        group[0] = a;
				        group[1] = b;
				        group[2] = c;
				        // Reorders the array in place, so the corner getters of info and the
				        // stored group agree.
				        ResultPoint.orderBestPatterns(group);
				        FinderPatternInfo info = new FinderPatternInfo(group);
				        
			    	    // Reject groups with an implausible size in modules, unequal sides
			    	    // or a corner that is not close to a right angle.
			    	    float[] distances = new float[3];
			    	    distances[0] = ResultPoint.distance(info.getTopLeft(), info.getBottomLeft());
			    	    distances[1] = ResultPoint.distance(info.getTopRight(), info.getBottomLeft());
			    	    distances[2] = ResultPoint.distance(info.getTopLeft(), info.getTopRight());
		    	    	// This is the code width in modules: the mean of the two sides divided by
		    	    	// a's module size. Sides of 210 and 200 px with a module size of 5 give
		    	    	// 410 / 5 / 2 = 41, which lies within the accepted 9 to 180.
		    	    	float moduleSize = (distances[0] + distances[2]) / a.getEstimatedModuleSize() / 2.0f;
		            	// Sides of 210 and 200 differ by 10 / 200 = 0.05, which is under the 0.1
		            	// limit, so the group passes.
		            	if (moduleSize > 180.0f || moduleSize < 9.0f || Math.abs((distances[0]-distances[2])/Math.min(distances[0], distances[2])) >= 0.1f) {
			    	    	continue;
			    	    }
		                // This is the expected diagonal for a right angle. Sides of 200 and 210
		                // give sqrt(84100) = 290, and the measured diagonal must lie within 10% of
		                // that.
		                float sqrt = (float) Math.sqrt(distances[0]*distances[0] + distances[2]*distances[2]);
		                if (Math.abs((sqrt-distances[1]) / Math.min(sqrt, distances[1])) >= 0.1f) {
				        	continue;
		                }

			    	    results.addElement(group);
			    	}
			    }
		    }   	
		    
		    // More than three candidates with no triple passing every check counts as not found.
		    if(results.isEmpty()) {
		    	throw NotFoundException.getNotFoundInstance();		    	
		    }

		    groups = new FinderPattern[results.size()][];
		    for(int i = 0; i < results.size(); i++) {
		    	groups[i] = (FinderPattern[]) results.elementAt(i);	    	
		    }	
	     }  
	    
	     return groups;    
  }

  /**
   * Scans the image for finder pattern candidates and returns every plausible
   * group of three of them.
   * 扫描图像中的查找器模式候选点，并返回所有可能的三个一组。
   * @throws NotFoundException if no such group is found
   */	
  public FinderPatternInfo[] findMulti(Hashtable hints) throws NotFoundException {
	  
	  // Only the presence of the key matters; its value is never read.
	  boolean _hadTryHarder = false;
	  if (hints != null && hints.containsKey(DecodeHintType.TRY_HARDER)) {
		  _hadTryHarder = true;
	  }
	  final int _maxI;
	  final int _maxJ;
	  
	  BitMatrix image = getImage();

	  _maxI = image.getHeight();
	  _maxJ = image.getWidth();
	  // Skip rows in proportion to the image height unless TRY_HARDER is set
	  // 除非设置了TRY_HARDER，否则按图像高度比例跳过行
	  int iSkip = (int)(_maxI / (228.0f) * 3);
	  // A height of 456 gives 456 / 228 * 3 = 6 rows per step. Images under 456 rows, or any scan
	  // with TRY_HARDER, step every 3 rows.
	  if (iSkip < 3 || _hadTryHarder) {
		  iSkip = 3;
	  }

	  // These are the run lengths of the five black/white/black/white/black runs. They are reset
	  // at the start of every row.
	  int[] stateCount = new int[5];		  
	  
	  // We are looking for black/white/black/white/black modules in 1:1:3:1:1 ratio;
	  // this tracks the number of black/white/black/white/black modules seen so far	  
		  
	  for (int i = iSkip - 1; i < _maxI; i += iSkip) {	
		  // Get a row of black/white values
			  
		  stateCount[0] = 0;
		  stateCount[1] = 0;
		  stateCount[2] = 0;
		  stateCount[3] = 0;
		  stateCount[4] = 0;
		  // Even states count black runs and odd states count white runs; the state stays within
		  // 0..4.
		  int currentState = 0;
		  for (int j = 0; j < _maxJ; j++) {	
			  // BitMatrix.get takes the column first, then the row.
			  if (image.get(j, i)) {
				  // Black pixel
				  //黑色像素
				  if ((currentState & 1) == 1) { // Counting white pixels
					  						    // 计数白色像素
					  	currentState++;
				  }
				  stateCount[currentState]++;
			  } else { // White pixel
				  if ((currentState & 1) == 0) { // Counting black pixels
				  									// 计数黑色像素
					  if (currentState == 4) { // A winner?
						  // 赢家？
						  if (foundPatternCross(stateCount)) { // Yes
							  							  // 是的
							  boolean confirmed = handlePossibleCenter(stateCount, i, j);
							  
							  // After a rejected center, j moves to the last white pixel before
							  // the next black one. The loop's j++ then lands on that black pixel,
							  // or on _maxJ when none is left.
							  if (!confirmed) {
								  // skip ahead to the next black pixel
							        do {
							        	j++;
							        } while (j < _maxJ && !image.get(j, i));
								    j--; 	// back up to that last white pixel			  
							  }	

							  // Clear state to start looking again
							  // 清除状态以开始再次查找
							  currentState = 0;
							  stateCount[0] = 0;
							  stateCount[1] = 0;
							  stateCount[2] = 0;
							  stateCount[3] = 0;
							  stateCount[4] = 0;							  
						  } else {
							  // No, shift counts back by two
							  // 不，将计数后移两位
							  stateCount[0] = stateCount[2];
							  // This drops the first black/white pair and keeps the last three
							  // runs as runs 0..2. The current white pixel starts run 3.
							  stateCount[1] = stateCount[3];
							  stateCount[2] = stateCount[4];
							  stateCount[3] = 1;
							  stateCount[4] = 0;
							  currentState = 3;
						  }	
					  }
					  else{
						  currentState++;
						  stateCount[currentState]++;
					  }
				  }
												  
				  else { // Counting white pixels				    
					  // Another white pixel extends the current white run.
					  stateCount[currentState]++;
				  }			  
			  }
		  }
		  
		  // A pattern that reaches the right edge is checked with _maxJ as its end column.
		  if (foundPatternCross(stateCount)) {
			  handlePossibleCenter(stateCount, i, _maxJ);
		  }		  
	  }
	  
	  // This throws NotFoundException when there are fewer than three candidates or when no triple
	  // fits.
	  FinderPattern[][] patternInfo = selectBestPatterns();	  	
	  Vector result = new Vector();
    for (int q = 0; q < patternInfo.length; q++) {	    
    	FinderPattern[] info = patternInfo[q];
    	// Groups built from exactly three candidates were not ordered in selectBestPatterns(), so every group is
    	// ordered here.
    	ResultPoint.orderBestPatterns(info);  
    	
      result.addElement(new FinderPatternInfo(info));
    }
	    
	    FinderPatternInfo[] resultInfo;
	    
	    if(result.isEmpty()) {
	    	resultInfo = EMPTY_RESULT_ARRAY;
	    } else {
	    	resultInfo = new FinderPatternInfo[result.size()];
	    	for(int i = 0; i < result.size(); i++) {
	    		resultInfo[i] = (FinderPatternInfo) result.elementAt(i);	    	
	    	}	    	
	    }
	    
	    return resultInfo;
	  
  } 
    

}
