// Stand-in for the Xiaomi MiMo ad SDK's ADParams: the parameters of an ad request.
package com.miui.zeus.mimo.sdk;

public class ADParams {
    private final String upId;

    private ADParams(String upId) {
        this.upId = upId;
    }

    String getUpId() {
        return upId;
    }

    public static class Builder {
        private String upId;

        public Builder setUpId(String upId) {
            this.upId = upId;
            return this;
        }

        public ADParams build() {
            return new ADParams(upId);
        }
    }
}
