/*
 * Wraps an Aliyun OSS client with helpers for uploading, downloading, checking existence and
 * building presigned URLs, all configured from ossProperties. Each operation has a form that uses
 * the configured bucket, and most also have a form that takes an explicit bucketName. Only
 * getImageUrlTime and getImageUrl(String) use the shared ossClient field. Every other method
 * builds a short-lived OSSClient from the endpoint and keys and shuts it down after use, on
 * failure, or when the returned stream is closed. Base64 uploads decode the text and delegate to
 * uploadFileStream, and File downloads land in one fixed local directory.
 */
package com.ellerix.start.oss;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.GetObjectRequest;
import com.aliyun.oss.model.OSSObject;
import com.ellerix.commonbase.utils.Base64Tools;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class OssService {
    /**
     * Used only by getImageUrlTime and getImageUrl(String); the methods that declare a local
     * ossClient variable shadow this field and never touch it.
     */
    private OSSClient ossClient;  //oss客户端api

    /**
     * Supplies the endpoint, access key pair and default bucket; every method without a bucketName
     * parameter reads the bucket from here.
     */
    private OSSProperties ossProperties;

    /**
     * 从base64方法上传
     *
     * @param base64
     * @param fileName
     */
    public void uploadBase64(String base64, String fileName) {
        // The decoded bytes go to uploadFileStream, which creates and shuts down its own client,
        // so this method holds no client itself.
        byte[] file = Base64Tools.decode2Byte(base64);

        uploadFileStream(file, fileName);
    }

    public void uploadBase64(String base64, String fileName, String bucketName) {
        // Same decoding as the two-argument form, but the bytes go to the caller's bucket instead
        // of the configured one.
        byte[] file = Base64Tools.decode2Byte(base64);

        uploadFileStream(file, fileName, bucketName);
    }

    /**
     * 获取图片获取URL（自定义过期时间）
     *
     * @param name 文件名称
     * @param seconds 时间 秒
     * @return
     */
    public String getImageUrlTime(String name, Long seconds) {
        // seconds is unboxed, so a null seconds throws NullPointerException. The product is long
        // arithmetic, so seconds = 600 expires 600,000 ms (10 minutes) from now.
        Date expiration = new Date(System.currentTimeMillis() + seconds * 1000);
        // The URL is always signed for the configured bucket; there is no overload of this method
        // that takes a bucket.
        String bucketName = ossProperties.getBucketName();
        URL url = ossClient.generatePresignedUrl(bucketName, name, expiration);

        return url.toString();
    }

    /**
     * 获取图片获取URL（过期时间 1 小时）
     *
     * @param name 文件名称
     * @return
     */
    public String getImageUrl(String name) {
        // 3600 * 1000 is int arithmetic giving 3,600,000 ms, which fits in an int and is widened
        // when added to the long timestamp, so the URL expires one hour from now.
        Date expiration = new Date(System.currentTimeMillis() + 3600 * 1000);
        String bucketName = ossProperties.getBucketName();
        URL url = ossClient.generatePresignedUrl(bucketName, name, expiration);

        return url.toString();
    }

    /**
     * 获取图片获取URL（过期时间 1 小时） --- 指定桶名
     *
     * @param name
     * @param bucketName
     * @return
     */
    public String getImageUrl(String name, String bucketName) {

        //创建客户端
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        String endpoint = ossProperties.getEndpoint();

        // A separate client is built from ossProperties instead of using the ossClient field, and
        // it is shut down as soon as the URL has been generated.
        OSSClient client = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        Date expiration = new Date(System.currentTimeMillis() + 3600 * 1000);
        URL url = client.generatePresignedUrl(bucketName, name, expiration);
        client.shutdown();

        return url.toString();
    }

    /**
     * 获得OSS上文件的文件流
     *
     * @param name 文件名称
     * @return
     */
    public InputStream getOSS2InputStream(String name) {
        //创建客户端
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        String endpoint = ossProperties.getEndpoint();

        OSSClient client = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        //获取oss对象
        OSSObject ossObj;
        // If getObject throws, no stream will reach the caller to close, so the client is shut
        // down here before the exception is rethrown.
        try {
            ossObj = client.getObject(ossProperties.getBucketName(), name);
        } catch (RuntimeException e) {
            client.shutdown();
            throw e;
        }

        // The caller owns the returned stream and should close it, because it reads the object
        // content; closing it also shuts the client down.
        return new FilterInputStream(ossObj.getObjectContent()) {
            @Override
            public void close() throws IOException {
                // The object content is closed first and the client shut down after it, so the
                // client outlives every read made through this stream.
                super.close();
                client.shutdown();
            }
        };
    }

    /**
     * 获得OSS上文件的文件流 --- 指定桶
     *
     * @param name
     * @param bucketName
     * @return
     */
    public InputStream getOSS2InputStream(String name, String bucketName) {
        //创建客户端
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        String endpoint = ossProperties.getEndpoint();

        OSSClient client = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        //获取oss对象
        OSSObject ossObj;
        try {
            ossObj = client.getObject(bucketName, name);
        } catch (RuntimeException e) {
            client.shutdown();
            throw e;
        }

        // Follows the same ownership as the configured-bucket overload: the caller must close this
        // stream, and closing it shuts the client down.
        return new FilterInputStream(ossObj.getObjectContent()) {
            @Override
            public void close() throws IOException {
                super.close();
                client.shutdown();
            }
        };
    }

    /**
     * 上传文件的文件流
     *
     * @param fileStream 文件字节
     * @param fileName   上传的文件名
     */
    public void uploadFileStream(byte[] fileStream, String fileName) {

        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        // The finally block shuts the client down whether putObject succeeds or throws, and any
        // exception still reaches the caller.
        try {
            ossClient.putObject(ossProperties.getBucketName(), fileName, new ByteArrayInputStream(fileStream));
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * 上传文件的文件流
     *
     * @param fileStream 文件字节
     * @param fileName   上传的文件名
     * @param bucketName 桶名
     */
    public void uploadFileStream(byte[] fileStream, String fileName, String bucketName) {

        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        try {
            // The bytes are wrapped in a ByteArrayInputStream, so the whole payload is already in
            // memory before the upload starts.
            ossClient.putObject(bucketName, fileName, new ByteArrayInputStream(fileStream));
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * 上传文件到OSS
     *
     * @param file
     * @param fileName
     */
    public void uploadFile(File file, String fileName) {
        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        try {
            ossClient.putObject(ossProperties.getBucketName(), fileName, file);
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * 上传文件到OSS
     *
     * @param file
     * @param fileName
     * @param bucketName
     */
    public void uploadFile(File file, String fileName, String bucketName) {
        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        try {
            ossClient.putObject(bucketName, fileName, file);
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * 读取文件为File
     *
     * @param fileName
     * @return
     */
    public File getOSS2File(String fileName) {
        //创建客户端
        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        String bucketName = ossProperties.getBucketName();

        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        // Every download from both getOSS2File overloads goes into this one fixed directory.
        String path = "/home/work/tempFile/";
        String[] split = fileName.split("/");
        // Only the last '/'-separated segment is kept, so "docs/report/a.png" becomes "a.png" and
        // a key with no slash is used as is.
        String localFileName = split[split.length - 1];
        log.info("***fileName=" + fileName);

        File directory = new File(path);
        // The directory is created only when it is missing; if mkdirs fails, the failure is only
        // logged and the download below is still attempted.
        if (!directory.exists() && !directory.isDirectory()) {
            boolean mkdirs = directory.mkdirs();
            if (mkdirs) {
                log.info("创建文件夹成功 路径:" + path);
            } else {
                log.info("创建文件夹失败");
            }
        }

        // Keys that share a last segment, such as "x/a.png" and "y/a.png", map to the same local
        // file, so a later download overwrites an earlier one.
        File localFile = new File(path + localFileName);

        log.info("***File path: {}", localFile);

        // The object is written to localFile, and that same File is returned for the caller to read.
        try {
            // This getObject overload writes the object's content into localFile, and the client
            // is shut down in finally even if the download throws.
            ossClient.getObject(new GetObjectRequest(bucketName, fileName), localFile);
        } finally {
            ossClient.shutdown();
        }

        return localFile;
    }

    /**
     * 读取文件为File
     *
     * @param fileName
     * @param bucketName
     * @return
     */
    public File getOSS2File(String fileName, String bucketName) {
        //创建客户端
        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();

        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        // Shares the directory, naming and overwrite rules of the configured-bucket overload; only
        // the bucket the object is read from differs.
        String path = "/home/work/tempFile/";
        String[] split = fileName.split("/");
        String localFileName = split[split.length - 1];
        log.info("***fileName=" + fileName);

        File directory = new File(path);
        if (!directory.exists() && !directory.isDirectory()) {
            boolean mkdirs = directory.mkdirs();
            if (mkdirs) {
                log.info("创建文件夹成功 路径:" + path);
            } else {
                log.info("创建文件夹失败");
            }
        }

        File localFile = new File(path + localFileName);

        log.info("***File path: {}", localFile);

        try {
            ossClient.getObject(new GetObjectRequest(bucketName, fileName), localFile);
        } finally {
            ossClient.shutdown();
        }

        return localFile;
    }

    /**
     * 上传文件到OSS
     *
     * @param inputStream
     * @param fileName
     */
    public void uploadFile(InputStream inputStream, String fileName) {
        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        try {
            // The object content is read from the caller's inputStream; this method only manages
            // the client around the upload.
            ossClient.putObject(ossProperties.getBucketName(), fileName, inputStream);
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * 上传文件到OSS ---- 指定桶名
     *
     * @param inputStream
     * @param fileName
     * @param bucketName
     */
    public void uploadFile(InputStream inputStream, String fileName, String bucketName) {
        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        try {
            ossClient.putObject(bucketName, fileName, inputStream);
        } finally {
            ossClient.shutdown();
        }
    }

    /**
     * 判断文件是否在OSS上存在
     *
     * @param fileName
     * @return
     */
    public boolean isExistFile(String fileName) {
        String endpoint = ossProperties.getEndpoint();
        String accessKeyId = ossProperties.getAccessKeyId();
        String accessKeySecret = ossProperties.getAccessKeySecret();
        OSSClient ossClient = new OSSClient(endpoint, accessKeyId, accessKeySecret);

        boolean isExistFile;
        // The result is held in a local variable so that the client is shut down in finally before
        // the boolean is returned; an exception from doesObjectExist propagates after the
        // shutdown.
        try {
            isExistFile = ossClient.doesObjectExist(ossProperties.getBucketName(), fileName);
        } finally {
            ossClient.shutdown();
        }

        return isExistFile;
    }
}
