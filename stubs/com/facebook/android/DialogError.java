/* Stand-in for the Facebook login dialog's error. */
package com.facebook.android;

public class DialogError extends Throwable {
}
