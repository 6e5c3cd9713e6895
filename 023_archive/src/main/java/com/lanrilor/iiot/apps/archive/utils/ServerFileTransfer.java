/*
 * Moves archive files to and from a remote directory over SFTP with JSch and password login. Each
 * upload or download opens its own session and channel from the stored fields, makes sure the
 * configured directory exists, transfers one file, and disconnects both in the finally block. Host
 * keys are checked strictly against the user's known_hosts file. Directory creation is serialized
 * across all instances in the JVM by locking on the class, and failures surface as
 * DataArchiveException naming the server, directory or file.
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
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 上传、下载服务器文件
 *
 */
public class ServerFileTransfer implements IFileTransfer {

    private static final Logger LOGGER = LoggerFactory.getLogger(ServerFileTransfer.class);

    private final String ip;
    private final int port;
    private final String user;
    private final String password;
    private final String directory;

    /**
     * Only stores the values; no connection is made until upload or download runs, so bad
     * credentials show up there.
     */
    public ServerFileTransfer(String ip, int port, String user, String password, String directory) {
        this.ip = ip;  // 如: [ip]
        this.port = port;  // 如: 22
        this.user = user;  // 如: admin
        this.password = password;  // 如: password
        this.directory = directory;  // 如: [服务器上的目录]
    }

    @Override
    public String upload(File inFile) {
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;

        try {
            // Must run before getSession. With StrictHostKeyChecking set to yes, a host whose key
            // is not in known_hosts makes connect throw JSchException, which is reported as a
            // connection failure.
            loadKnownHosts(jsch);
            session = jsch.getSession(this.user, this.ip, this.port);
            session.setPassword(this.password);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.connect();
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            //1.校验目录是否存在
            boolean existsDirectory = existsDirectory(channelSftp, this.directory);
            if (!existsDirectory) { // 目录不存在就创建目录
                // The check is repeated under a class-wide lock because another thread may have
                // created the directory after the first check; mkdir on an existing directory
                // would throw SftpException and be reported as a directory creation failure.
                synchronized (ServerFileTransfer.class) {
                    existsDirectory = existsDirectory(channelSftp, this.directory);
                    if (!existsDirectory) {
                        channelSftp.mkdir(this.directory);
                    }
                }
            }

            //2.上传文件
            final String inFileName = inFile.getName();
            // A missing local file, a failed put or any other error in this block is caught just
            // below and reported as an upload failure, not by the outer catches.
            try (final FileInputStream fis = new FileInputStream(inFile)) {
                // Adds a separator only when the directory lacks one, e.g. with separator / both
                // "/data/arc" and "/data/arc/" with a.csv give "/data/arc/a.csv"; this path is
                // returned for later use with download.
                final String targetArchivePath = this.directory.endsWith(File.separator) ? this.directory + inFileName : this.directory + File.separator + inFileName;
                channelSftp.put(fis, targetArchivePath);
                LOGGER.info("上传文件【{}】至服务器【{}】目录【{}】成功", inFileName, this.ip, this.directory);
                return targetArchivePath;
            } catch (Exception e) {
                final String msg = String.format("上传文件【%s】至服务器【%s】目录【%s】失败", inFileName, this.ip, this.directory);
                throw new DataArchiveException(msg, e);
            }
        } catch (JSchException e) {
            throw new DataArchiveException(String.format("连接服务器【%s】失败", this.ip), e);
        } catch (SftpException e) {
            throw new DataArchiveException(String.format("创建目录【%s】失败", this.directory), e);
        } finally {
            // The channel is closed before the session that carries it; either is still null if
            // the failure came before it was opened.
            if (!Objects.isNull(channelSftp)) {
                channelSftp.disconnect();
            }
            if (!Objects.isNull(session)) {
                session.disconnect();
            }
        }
    }

    @Override
    public void download(String targetArchivePath, File outFile) {
        JSch jsch = new JSch();
        Session session = null;
        ChannelSftp channelSftp = null;

        try {
            loadKnownHosts(jsch);
            session = jsch.getSession(this.user, this.ip, this.port);
            session.setPassword(this.password);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.connect();
            channelSftp = (ChannelSftp) session.openChannel("sftp");
            channelSftp.connect();

            //1.校验目录是否存在
            boolean existsDirectory = existsDirectory(channelSftp, this.directory);
            // Same check-and-create as upload; the file itself is read from targetArchivePath as
            // given, not resolved against directory.
            if (!existsDirectory) { // 目录不存在就创建目录
                synchronized (ServerFileTransfer.class) {
                    existsDirectory = existsDirectory(channelSftp, this.directory);
                    if (!existsDirectory) {
                        channelSftp.mkdir(this.directory);
                    }
                }
            }

            //2.下载文件
            try (final FileOutputStream fos = new FileOutputStream(outFile)) {
                // The FileOutputStream has already created or truncated outFile, so a failed get
                // can leave a partial or empty local file.
                channelSftp.get(targetArchivePath, fos);
                LOGGER.info("从服务器【{}】目录【{}】下载文件【{}】成功", this.ip, this.directory, targetArchivePath);
            } catch (Exception e) {
                throw new DataArchiveException(String.format("从服务器【%s】目录【%s】下载文件【%s】失败", this.ip, this.directory, targetArchivePath), e);
            }
        } catch (JSchException e) {
            throw new DataArchiveException(String.format("连接服务器【%s】失败", this.ip), e);
        } catch (SftpException e) {
            throw new DataArchiveException(String.format("创建目录【%s】失败", this.directory), e);
        } finally {
            if (!Objects.isNull(channelSftp)) {
                channelSftp.disconnect();
            }
            if (!Objects.isNull(session)) {
                session.disconnect();
            }
        }
    }

    private static void loadKnownHosts(JSch jsch) throws JSchException {
        // Looks only in ~/.ssh/known_hosts of the JVM's user; if that file is absent nothing is
        // loaded and strict checking rejects every host key.
        File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
        if (knownHosts.isFile()) {
            jsch.setKnownHosts(knownHosts.getAbsolutePath());
        }
    }

    /**
     * A matching entry that is a regular file is not counted, so the method returns false and
     * callers go on to mkdir.
     */
    private boolean existsDirectory(ChannelSftp channelSftp, String directory) {
        File file = new File(directory);
        boolean directoryExists = false;

        try {
            // 使用ChannelSftp.ls方法来列出该目录的上一级目录的所有文件和目录（包括本级目录，但不含其下文件）
            // 如:  找目录 /home/filetranf_debug, 那么ls的是 /home 目录下的所有子文件和子目录（其中包括目录 /home/filetranf_debug）
            Vector<?> fileList = channelSftp.ls(file.getParent());
            for (Object item : fileList) {
                ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) item;
                // 判断是否存在某一个目录，存在则返回true
                if (entry.getFilename().equals(file.getName()) && entry.getAttrs().isDir()) {
                    directoryExists = true;
                    break;
                }
            }
            return directoryExists;
        } catch (SftpException e) {
            LOGGER.error("罗列目录【{}】的父目录【{}】下的文件/目录失败", directory, file.getParent(), e);
            // SFTP status id 3 is reported as missing read/write permission on the directory or
            // its parent; any other listing error becomes a generic server access error with the
            // cause attached.
            if (e.id == 3) {
                throw new DataArchiveException(
                        String.format("服务器主机用户没有目录【%s】或其父目录【%s】的读写权限", directory, file.getParent()));
            }
            throw new DataArchiveException("服务器主机访问发生未知错误", e);
        }
    }
}
