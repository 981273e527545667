/*
 * Binds the oss.* keys into a Lombok getter/setter bean, which OSSAutoConfiguration turns into a
 * client.
 */
package com.ellerix.start.oss;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * OSS 连接配置（oss.endpoint, oss.access-key-id, oss.access-key-secret, oss.bucket-name）
 */
@Data
@ConfigurationProperties(prefix = "oss")
public class OSSProperties {

    private String endpoint;

    private String accessKeyId;

    private String accessKeySecret;

    private String bucketName;
}
