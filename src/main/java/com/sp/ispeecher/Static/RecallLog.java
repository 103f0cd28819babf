package com.sp.ispeecher.Static;

/**
 * One recall session: its ID, date text, and counts of correct and wrong answers.
 */
public class RecallLog
{
	public  	int 		nID;						//ID
	public  	String		sDate;						//Date	
	public  	int			nCorrect;					//Correct
	public  	int			nWrong;						//Wrong
}
