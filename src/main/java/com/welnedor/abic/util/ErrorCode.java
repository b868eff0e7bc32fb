package com.welnedor.abic.util;

/**
 * Error texts the server answers with as the whole response body.
 */
public class ErrorCode {

	/** The token's user no longer exists; the app logs out. */
	public static final String User_Not_Found = "User_Not_Found";

	/** The record is already there (favourite added before, visit already recorded). */
	public static final String DB_Duplicate_Data = "DB_Duplicate_Data";

}
