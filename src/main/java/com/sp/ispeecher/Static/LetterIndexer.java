package com.sp.ispeecher.Static;

import android.widget.SectionIndexer;

import java.util.Arrays;

/**
 * Maps list positions to sections, each section spanning its own number of consecutive items.
 */
public class LetterIndexer implements SectionIndexer
{
	
	private final String[] mSections;
    private final int[] mPositions;
    private final int mCount;
    
    /**
     * The sections array is changed in place: null entries become " " and others are trimmed.
     * Counts 3, 2, 4 give start positions 0, 3, 5 and a total of 9.
     */
    public LetterIndexer(String[] sections, int[] counts)
    {
        if (sections == null || counts == null)
        {
            throw new NullPointerException();
        }
        
        if (sections.length != counts.length)
        {
            throw new IllegalArgumentException(
                    "The sections and counts arrays must have the same length");
        }
        
        mSections = sections;
        mPositions = new int[counts.length];
        int position = 0;
        for (int i = 0; i < counts.length; i++)
        {
        	if(mSections[i] == null)
        		mSections[i] = " ";
        	else
        		mSections[i] = mSections[i].trim();
            mPositions[i] = position;
            position += counts[i];
        }
        mCount = position;
    }
	
		@Override
		public Object[] getSections()
		{
			return mSections; 
		}
		
	
	@Override
	public int getPositionForSection(int section)
	{
		 // Out-of-range section indexes give -1 instead of throwing.
		 if (section < 0 || section >= mSections.length)
	        {
	            return -1;
	        }
	        
	        return mPositions[section];
	}
	
	@Override
	public int getSectionForPosition(int position)
	{
		 // Positions outside 0 to total-1 give -1; with counts 3, 2, 4, position 9 is out.
		 if (position < 0 || position >= mCount)
	        {
	            return -1;
	        }
	        
	        int index = Arrays.binarySearch(mPositions, position);
	        
	        /*
	         * Consider this example: section positions are 0, 3, 5; the supplied
	         * position is 4. The section corresponding to position 4 starts at
	         * position 3, so the expected return value is 1. Binary search will not
	         * find 4 in the array and thus will return -insertPosition-1, i.e. -3.
	         * To get from that number to the expected value of 1 we need to negate
	         * and subtract 2.
	         */
	        return index >= 0 ? index : -index - 2;
	}
	
	
}
