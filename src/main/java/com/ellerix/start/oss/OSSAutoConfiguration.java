/*
 * Registers one OssService bean that carries the bound oss.* properties and an OSSClient built
 * from their endpoint and key pair.
 */
package com.ellerix.start.oss;

import com.aliyun.oss.OSSClient;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Imported by {@link EnableOSSAutoConfiguration}: builds the OssService from OSSProperties.
 */
@Configuration
@EnableConfigurationProperties(OSSProperties.class)
public class OSSAutoConfiguration {

    @Bean
    public OssService ossService(OSSProperties ossProperties) {
        OssService ossService = new OssService();
        ossService.setOssProperties(ossProperties);
        // bucketName is not part of the client: OssService gets it only through the properties
        // object set on the line above.
        ossService.setOssClient(new OSSClient(ossProperties.getEndpoint(),
                ossProperties.getAccessKeyId(), ossProperties.getAccessKeySecret()));
        return ossService;
    }
}
