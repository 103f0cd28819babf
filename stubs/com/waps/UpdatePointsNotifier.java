// Stand-in for the WAPS SDK's UpdatePointsNotifier: the answer to a points request.
package com.waps;

public interface UpdatePointsNotifier {
    void getUpdatePoints(String currencyName, int pointTotal);

    void getUpdatePointsFailed(String error);
}
