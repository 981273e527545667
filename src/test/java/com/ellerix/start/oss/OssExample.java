package com.ellerix.start.oss;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Example application: uploads a Base64 payload under a key, then shows it exists, its signed URL
 * and its content. Arguments: key, Base64 payload.
 */
@SpringBootConfiguration
@EnableOSSAutoConfiguration
public class OssExample {

    public static void main(String[] args) throws IOException {
        try (ConfigurableApplicationContext context = SpringApplication.run(OssExample.class, args)) {
            OssService ossService = context.getBean(OssService.class);
            ossService.uploadBase64(args[1], args[0]);
            System.out.println(ossService.isExistFile(args[0]));
            System.out.println(ossService.getImageUrl(args[0]));
            try (InputStream content = ossService.getOSS2InputStream(args[0])) {
                System.out.println(new String(content.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
    }
}
