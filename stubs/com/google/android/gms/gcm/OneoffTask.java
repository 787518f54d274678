// Stand-in for GcmNetworkManager's one-off task (not served).
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    OneoffTask(Class<? extends GcmTaskService> service, String tag) {
        super(service, tag);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        /**
         * The stub drops this argument, as it does for the window and update-current setters,
         * while the real builder keeps them for scheduling.
         */
        public Builder setRequiredNetwork(int network) {
            return this;
        }

        public Builder setExecutionWindow(long start, long end) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(service, tag);
        }
    }
}
