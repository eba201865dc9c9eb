// Stand-in for Firebase JobDispatcher (com.firebase:firebase-jobdispatcher) Job and its builder.
// Lifetime, constraints, replace-current and retry strategy are kept but not acted on.
package com.firebase.jobdispatcher;

public class Job {
    private Class<? extends JobService> service;
    private String tag;

    public Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public static class Builder {
        private final Job job = new Job();

        public Builder setService(Class<? extends JobService> service) {
            job.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            job.tag = tag;
            return this;
        }

        public Builder setLifetime(int lifetime) {
            return this;
        }

        public Builder setConstraints(int... constraints) {
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        /**
         * No checks are made here; the real builder's build() validates the job, for example that
         * a service and a tag are set.
         */
        public Job build() {
            return job;
        }
    }
}
