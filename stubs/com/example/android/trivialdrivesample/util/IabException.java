// Stand-in for the in-app billing helper's exception (the Play Store is not rebuilt here).
package com.example.android.trivialdrivesample.util;

public class IabException extends Exception {
}
