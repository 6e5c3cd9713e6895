/*
 * Moves files to and from one remote directory over SFTP with JSch, using a host, port, user,
 * password and directory fixed at construction. Upload and download take the same path: open a
 * password session, retry a failed connect, open an sftp channel, make sure the directory exists,
 * then put or get the file, and disconnect in finally. Each call builds and tears down its own
 * session, so an instance holds no connection between calls. Failures surface as
 * DataArchiveException with the cause attached.
 */
package com.lanrilor.iiot.apps.archive.utils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;
import com.lanrilor.iiot.apps.archive.common.exception.DataArchiveException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 服务器文件传输工具
 */
public class ServerFileTransfer implements IFileTransfer {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerFileTransfer.class);

    private final String ip;

    private final int port;

    private final String user;

    private final String password;

    /**
     * Remote directory that uploads go into and that both transfers create when absent;
     * existsDirectory splits it into parent and name with java.io.File, and upload joins it to the
     * file name with the local File.separator.
     */
    private final String directory;

    public ServerFileTransfer(String ip, int port, String user, String password, String directory) {
        this.ip = ip;
        this.port = port;
        this.user = user;
        this.password = password;
        this.directory = directory;
    }

    /**
     * 上传文件至指定服务器
     *
     * @param inFile 本地上传文件
     * @return 服务器上的目标文件路径
     */
    @Override
    public String upload(File inFile) {
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;
        String targetArchivePath;
        try {
            session = jsch.getSession(user, ip, port);
            session.setPassword(password);
            Properties config = new Properties();
            // Host key checking is turned off, so connect does not need a known_hosts entry; the
            // timeout and keepalive values are in milliseconds.
            config.put("StrictHostKeyChecking", "no");
            config.put("ConnectTimeout", "30000");
            config.put("ServerAliveInterval", "60000");
            config.put("PreferredAuthentications", "password,publickey");
            session.setConfig(config);
            try {
                session.connect();
            } catch (JSchException e) {
                // 最多重试3次，睡眠时间递增
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(100 * (i + 1));
                    } catch (InterruptedException ignored) {
                    }
                    try {
                        session.connect();
                        break;
                    } catch (Exception ex) {
                        LOGGER.error("连接服务器【{}:{}】发生异常，第【{}】次重试", ip, port, i + 1);
                        if (i == 2) {
                            // The third retry failure is rethrown; only session.connect can throw
                            // in that try, so it stays a JSchException and reaches the outer catch
                            // as a connection failure.
                            throw ex;
                        }
                    }
                }
            }
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();
            boolean existsDirectory = existsDirectory(channelSftp, directory);
            if (!existsDirectory) {
                // Checks again under a lock on the class, so threads in this JVM that both saw the
                // directory missing do not both call mkdir; an SftpException from mkdir is
                // reported by the outer catch.
                synchronized (ServerFileTransfer.class) {
                    existsDirectory = existsDirectory(channelSftp, directory);
                    if (!existsDirectory) {
                        channelSftp.mkdir(directory);
                    }
                }
            }
            String inFileName = inFile.getName();
            try (FileInputStream fis = new FileInputStream(inFile)) {
                // Example: directory /data/arc and file a.zip give /data/arc/a.zip on a Unix host,
                // and a directory already ending in the separator gets no second one.
                if (directory.endsWith(File.separator)) {
                    targetArchivePath = directory + inFileName;
                } else {
                    targetArchivePath = directory + File.separator + inFileName;
                }
                channelSftp.put(fis, targetArchivePath);
                LOGGER.info("上传文件【{}】至服务器【{}】目录【{}】成功", inFileName, ip, directory);
            } catch (Exception e) {
                String msg = String.format("上传文件【%s】至服务器【%s】目录【%s】失败", inFileName, ip, directory);
                throw new DataArchiveException(msg, e);
            }
        } catch (JSchException e) {
            throw new DataArchiveException(String.format("连接服务器【%s:%s】失败", ip, port), e);
        } catch (SftpException e) {
            throw new DataArchiveException(String.format("创建目录【%s】失败", directory), e);
        } finally {
            // The channel is closed before its session; both are null-checked because an earlier
            // step may have thrown before either was created.
            if (!Objects.isNull(channelSftp)) {
                channelSftp.disconnect();
            }
            if (!Objects.isNull(session)) {
                session.disconnect();
            }
        }
        return targetArchivePath;
    }

    /**
     * 下载文件
     *
     * @param targetArchivePath 目标存档服务器文件路径
     * @param outFile           本地下载文件存储位置
     */
    @Override
    public void download(String targetArchivePath, File outFile) {
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;
        try {
            session = jsch.getSession(user, ip, port);
            session.setPassword(password);
            Properties config = new Properties();
            config.put("StrictHostKeyChecking", "no");
            config.put("ConnectTimeout", "30000");
            config.put("ServerAliveInterval", "60000");
            config.put("PreferredAuthentications", "password,publickey");
            session.setConfig(config);
            try {
                session.connect();
            } catch (JSchException e) {
                // 最多重试3次，睡眠时间递增
                for (int i = 0; i < 3; i++) {
                    try {
                        Thread.sleep(100 * (i + 1));
                    } catch (InterruptedException ignored) {
                    }
                    try {
                        session.connect();
                        break;
                    } catch (Exception ex) {
                        LOGGER.error("连接服务器【{}:{}】发生异常，第【{}】次重试", ip, port, i + 1);
                        if (i == 2) {
                            throw ex;
                        }
                    }
                }
            }
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();
            // Runs the same directory check and create as upload, even though only a read follows.
            boolean existsDirectory = existsDirectory(channelSftp, directory);
            if (!existsDirectory) {
                synchronized (ServerFileTransfer.class) {
                    existsDirectory = existsDirectory(channelSftp, directory);
                    if (!existsDirectory) {
                        channelSftp.mkdir(directory);
                    }
                }
            }
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                channelSftp.get(targetArchivePath, fos);
                LOGGER.info("从服务器【{}】目录【{}】下载文件【{}】成功", ip, directory, targetArchivePath);
            } catch (Exception e) {
                throw new DataArchiveException(String.format("从服务器【%s】目录【%s】下载文件【%s】失败", ip, directory, targetArchivePath), e);
            }
        } catch (JSchException e) {
            throw new DataArchiveException(String.format("连接服务器【%s】失败", ip), e);
        } catch (SftpException e) {
            throw new DataArchiveException(String.format("创建目录【%s】失败", directory), e);
        } finally {
            if (!Objects.isNull(channelSftp)) {
                channelSftp.disconnect();
            }
            if (!Objects.isNull(session)) {
                session.disconnect();
            }
        }
    }

    /**
     * 判断目录存在性
     *
     * @param channelSftp 通道
     * @param directory   服务器目录
     * @return 目录是否存在
     */
    private boolean existsDirectory(
            ChannelSftp channelSftp,
            String directory) {
        // Tests existence by listing the parent of directory and looking for an entry whose name
        // matches the last path component and is a directory; a plain file with that name counts
        // as absent.
        File file = new File(directory);

        Vector<?> fileList;
        try {
            // 列出父目录中的文件和文件夹
            fileList = channelSftp.ls(file.getParent());
            for (Object item : fileList) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
                if (entry.getFilename().equals(file.getName()) && entry.getAttrs().isDir()) {
                    return true;
                }
            }
        } catch (SftpException e) {
            LOGGER.error("罗列目录【{}】的父目录【{}】下的文件/目录失败", directory, file.getParent(), e);
            // SFTP status 3 gets its own message about missing read/write permission; any other
            // listing error is wrapped as an unknown access error.
            if (e.id == 3) {
                throw new DataArchiveException(String.format("服务器主机用户没有目录【%s】或其父目录【%s】的读写权限", directory, file.getParent()));
            } else {
                throw new DataArchiveException("服务器主机访问发生未知错误", e);
            }
        }
        return false;
    }

}
