/*
 * Boots a minimal context with only @EnableOSSAutoConfiguration and checks that kebab-case oss.*
 * properties bind to the OssService bean's properties and that a client gets built.
 */
package com.ellerix.start.oss;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

class OSSAutoConfigurationTest {

    @EnableOSSAutoConfiguration
    static class App {
    }

    @Test
    void enablingBuildsOssServiceFromProperties() {
        // No server is started for this endpoint, so the test only inspects the bean and never
        // sends a request.
        new ApplicationContextRunner().withUserConfiguration(App.class)
                .withPropertyValues("oss.endpoint=http://127.0.0.1:9000", "oss.access-key-id=id",
                        "oss.access-key-secret=secret", "oss.bucket-name=bucket")
                .run(context -> {
                    OssService ossService = context.getBean(OssService.class);
                    OSSProperties properties = ossService.getOssProperties();
                    assertThat(properties.getEndpoint()).isEqualTo("http://127.0.0.1:9000");
                    assertThat(properties.getAccessKeyId()).isEqualTo("id");
                    assertThat(properties.getAccessKeySecret()).isEqualTo("secret");
                    assertThat(properties.getBucketName()).isEqualTo("bucket");
                    assertThat(ossService.getOssClient()).isNotNull();
                });
    }
}
