package org.solvelin.maven.wagon.providers.ftp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.maven.wagon.ConnectionException;
import org.apache.maven.wagon.InputData;
import org.apache.maven.wagon.OutputData;
import org.apache.maven.wagon.PathUtils;
import org.apache.maven.wagon.ResourceDoesNotExistException;
import org.apache.maven.wagon.StreamWagon;
import org.apache.maven.wagon.TransferFailedException;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.authentication.AuthenticationException;
import org.apache.maven.wagon.authentication.AuthenticationInfo;
import org.apache.maven.wagon.authorization.AuthorizationException;
import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.resource.Resource;
import org.ftp4che.FTPConnection;
import org.ftp4che.FTPConnectionFactory;
import org.ftp4che.exception.FtpIOException;
import org.ftp4che.exception.FtpWorkflowException;
import org.ftp4che.util.ftpfile.FTPFile;

/**
 * FTP transport for Maven Wagon built on ftp4che. Downloads are served as streams through
 * StreamWagon, and uploads are made only from local files, via put.
 */
public class Ftp4CheWagon extends StreamWagon {

    private static final int DEFAULT_FTP_PORT = 21;

    // 60sec = 60000ms
    public static final long DEFAULT_TIMEOUT = 60000L;

    // connection - shall we use passive mode?
    public static final Boolean USE_PASSIVE_MODE = Boolean.TRUE;

    // values for the connection type
    private static final String[] CONNECTION_TYPES = {"FTP_CONNECTION",
            "IMPLICIT_TLS_FTP_CONNECTION", "AUTH_TLS_FTP_CONNECTION"};

    // protocols that are supported by this transport provider
    private static final String[] PROTOCOLS = {"ftp", "ftps", "ftpes"};

    private FTPConnection connection;

    /**
     * Maps each protocol to the connection type at the same index, so PROTOCOLS and
     * CONNECTION_TYPES must stay in matching order. For example, "ftps" maps to
     * "IMPLICIT_TLS_FTP_CONNECTION".
     */
    private Map protocol2ConnType =
            new HashMap(PROTOCOLS.length);

    public Ftp4CheWagon() {
        // If PROTOCOLS ever grows longer than CONNECTION_TYPES, this loop throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < PROTOCOLS.length; i++) {
            protocol2ConnType.put(PROTOCOLS[i], CONNECTION_TYPES[i]);
        }
    }

    /**
     * Opens the connection to the repository.
     *
     * @throws ConnectionException     when the connection cannot be established
     * @throws AuthenticationException if the username/password are not valid
     */
    public void openConnection() throws ConnectionException,
            AuthenticationException {

        AuthenticationInfo authInfo = getAuthenticationInfo();

        // Missing credentials are rejected with an unchecked exception rather than the declared
        // AuthenticationException.
        if (authInfo == null) {
            throw new IllegalArgumentException(
                    "Authentication Credentials cannot be null for FTP protocol");
        }
        // A missing user name falls back to the local system user. The change is written into the
        // shared AuthenticationInfo, so the caller also sees it afterwards.
        if (authInfo.getUserName() == null) {
            authInfo.setUserName(System.getProperty("user.name"));
        }

        // information about the connection definition
        final String username = authInfo.getUserName();
        final String password = authInfo.getPassword();
        final String host = getRepository().getHost();
        int port = getRepository().getPort();
        if (port == -1) {
            port = DEFAULT_FTP_PORT;
        }
        // An unknown or null protocol falls back to plain FTP.
        final String connectionType = getConnTypeForProtocol(getRepository()
                .getProtocol());

        // fill the properties to create the connection
        Properties pt = new Properties();
        pt.setProperty("connection.host", host);
        pt.setProperty("connection.port", Integer.toString(port));
        // Properties rejects null values, so an absent login or password is left out rather than
        // set.
        if (username != null) {
            pt.setProperty("user.login", username);
        }
        if (password != null) {
            pt.setProperty("user.password", password);
        }
        pt.setProperty("connection.type", connectionType);
        pt.setProperty("connection.timeout", Long.toString(DEFAULT_TIMEOUT));
        pt.setProperty("connection.passive", USE_PASSIVE_MODE.toString());

        // The password stays out of the debug output and the error message.
        Properties shown = (Properties) pt.clone();
        shown.remove("user.password");
        fireSessionDebug(new StringBuffer("FTP Connection properties: ").append(shown).toString());

        try {

            connection = FTPConnectionFactory.getInstance(pt);
            connection.connect();

            // we want to use binary type transference
            connection.setTransferType(true);

        } catch (Exception ex) {
            ex.printStackTrace();
            // Every failure, including a rejected login, surfaces as ConnectionException.
            throw new ConnectionException(
                    new StringBuffer("Could not connect to server, Configuration: ").append(shown)
                            .toString(), ex);
        }

    }

    /**
     * Closes the connection to the repository.
     *
     * @throws ConnectionException
     */
    public void closeConnection() throws ConnectionException {
        // UNKNOWN: never connected, as after a failed connect; any other status (connected, idle,
        // error...) holds the session open
        if (connection != null
                && connection.getConnectionStatus() != FTPConnection.DISCONNECTED
                && connection.getConnectionStatus() != FTPConnection.UNKNOWN) {
            connection.disconnect();
        }
    }

    /**
     * Helper method to change to the remote directory of a resource
     *
     * @param resource  the resource whose parent directory is entered
     * @throws TransferFailedException
     * @throws ResourceDoesNotExistException
     */
    private void ftpChangeDirectory(Resource resource)
            throws IOException, TransferFailedException,
            ResourceDoesNotExistException {
        // Go back to the base directory if it is defined
        try {
            // Every lookup restarts from the base directory, so the relative changes below do not
            // depend on where an earlier operation left the session.
            String basedir = getRepository().getBasedir();
            connection.changeDirectory(basedir);

        } catch (FtpWorkflowException e) {
            throw new TransferFailedException(
                    new StringBuffer("Error changing to directory ")
                            .append(getRepository().getBasedir()).append(
                                    ", does it exist?").toString(), e);
        } catch (FtpIOException e) {
            throw new TransferFailedException(
                    new StringBuffer("Error changing to directory ")
                            .append(getRepository().getBasedir()).append(
                                    ", does it exist?").toString(), e);
        }

        // Now change to the directory that is the resource's parent
        // Splits the resource's parent path into segments, each entered in turn as a relative
        // directory. For example, "org/foo/1.0/foo-1.0.jar" gives "org", "foo" and "1.0".
        String[] ftpDirs = PathUtils.dirnames(resource.getName());

        for (int i = 0; i < ftpDirs.length; i++) {
            try {
                connection.changeDirectory(ftpDirs[i]);
            } catch (FtpWorkflowException e) {
                String msg = new StringBuffer("Resource ").append(resource)
                        .append(" not found. Directory ").append(ftpDirs[i])
                        .append(" does not exist").toString();
                // A missing directory on the path means the resource is absent, so it is reported
                // as not found rather than as a transfer failure.
                throw new ResourceDoesNotExistException(msg, e);
            } catch (FtpIOException e) {
                String msg = new StringBuffer("Resource ").append(resource)
                        .append(" not found. Directory ").append(ftpDirs[i])
                        .append(" does not exist").toString();
                throw new ResourceDoesNotExistException(msg, e);
            }

        }
    }

    /**
     * Looks up a resource in its remote directory: back to the base directory, into the
     * resource's parent directories, then the resource's name in the listing.
     *
     * @param resource the resource to look up
     * @return the listing entry of the resource
     * @throws ResourceDoesNotExistException when the resource or its directory is not found
     */
    private FTPFile findFile(Resource resource) throws IOException,
            TransferFailedException, ResourceDoesNotExistException,
            FtpWorkflowException, FtpIOException {
        ftpChangeDirectory(resource);

        String filename = PathUtils.filename(resource.getName());
        // Lists the current directory, which ftpChangeDirectory has just set to the resource's
        // parent.
        List ftpFiles = connection.getDirectoryListing();
        FTPFile getFile = null;

        if (ftpFiles != null) {
            for (int i = 0; i < ftpFiles.size(); i++) {
                FTPFile ftpFile = (FTPFile) ftpFiles.get(i);
                // Names match case-insensitively, and the loop never stops early, so when
                // several entries match, the last one wins.
                if (ftpFile.getName().equalsIgnoreCase(filename)) {
                    getFile = ftpFile;
                }
            }
        }

        if (getFile == null) {
            throw new ResourceDoesNotExistException(new StringBuffer(
                    "Could not find file: '").append(resource).append("'")
                    .toString());
        }
        return getFile;
    }

    /**
     * Find out if the requested resource exists in the repository, looking it up as
     * fillInputData does.
     *
     * @param resourceName the name of the resource we're looking for
     * @return true if the resource exists, false if it or a directory on its path is missing
     * @throws TransferFailedException if there is a problem checking if the resource exists
     */
    public boolean resourceExists(String resourceName)
            throws TransferFailedException, AuthorizationException {
        try {
            findFile(new Resource(resourceName));
            return true;
        } catch (ResourceDoesNotExistException e) {
            return false;
        } catch (IOException e) {
            throw new TransferFailedException(
                    "Error checking the resource via FTP", e);
        } catch (FtpWorkflowException e) {
            throw new TransferFailedException(
                    "Error checking the resource via FTP", e);
        } catch (FtpIOException e) {
            throw new TransferFailedException(
                    "Error checking the resource via FTP", e);
        }
    }

    /**
     * Looks up the requested resource in its remote directory, sets its
     * length and modification date and opens a download stream for it.
     *
     * @param inputData represents the GET request to the server
     * @throws org.apache.maven.wagon.TransferFailedException
     *          when the transfer fails
     * @throws ResourceDoesNotExistException
     *          when the resource or its directory is not found
     */
    public void fillInputData(InputData inputData)
            throws TransferFailedException, ResourceDoesNotExistException {
        Resource resource = inputData.getResource();
        InputStream is;
        try {
            FTPFile getFile = findFile(resource);

            // Length and date are taken from the listing entry, with no separate query to the
            // server.
            long contentLength = getFile.size();
            long lastModified = getFile.getDate().getTime();
            resource.setContentLength(contentLength);
            resource.setLastModified(lastModified);
            is = connection.downloadStream(getFile);
        } catch (IOException e) {
            // ResourceDoesNotExistException from the directory walk or the lookup is not an
            // IOException, so it passes these handlers and reaches the caller unchanged.
            throw new TransferFailedException(
                    "Error transferring file via FTP", e);
        } catch (FtpWorkflowException e) {
            throw new TransferFailedException(
                    "Error transferring file via FTP", e);
        } catch (FtpIOException e) {
            throw new TransferFailedException(
                    "Error transferring file via FTP", e);
        }

        // The stream is handed over unread; closing it is left to whoever consumes inputData.
        inputData.setInputStream(is);

    }

    /**
     * Trigger a complete event: we have properly gotten the resource.
     *
     * @param resource Resource that was retrieved.
     * @param localFile Local file where the resource was unloaded.
     */
    protected void fireGetCompleted(Resource resource, File localFile) {
        super.fireGetCompleted(resource, localFile);
    }

    /**
     * Put resource to repository. Seperates the filename from the path.
     *
     * @param source       a file
     * @param resourceName the name of the resource in the repository
     * @throws TransferFailedException if there were errors communicating with the repository
     * @throws ResourceDoesNotExistException
     *                                 if the parent directories
     *                                 do not exist in the repository
     * @throws AuthorizationException  if the user does not have access to write to the repository
     */
    public void put(File source, String resourceName)
            throws TransferFailedException, ResourceDoesNotExistException,
            AuthorizationException {
        Resource destResource = new Resource(resourceName);

        // The completed event fires only if putFile returns without throwing; a failure leaves
        // only the initiated event.
        firePutInitiated(destResource, source);

        putFile(source, destResource);

        firePutCompleted(destResource, source);
    }

    /**
     * Turns each read the FTP library makes from the upload stream into a TRANSFER_PROGRESS event
     * for that resource.
     */
    private class FTPReadListener implements ReadsListener {

        private final Wagon wagon;
        private final Resource resource;
        private final File localFile;
        private final int eventType;
        private final int requestType;

        public FTPReadListener(Wagon wagon, Resource resource,
                File localFile, int eventType, int requestType) {
            this.wagon = wagon;
            this.resource = resource;
            this.localFile = localFile;
            this.eventType = eventType;
            this.requestType = requestType;
        }

        /**
         * fireTransferProgress belongs to the enclosing wagon, which an inner class can reach
         * directly.
         */
        public void readPerformed(byte[] data) {
            TransferEvent transferEvent = new TransferEvent(wagon,
                    resource, eventType, requestType);
            transferEvent.setTimestamp(System.currentTimeMillis());
            transferEvent.setLocalFile(localFile);
            fireTransferProgress(transferEvent, data, data.length);
        }

    }

    /**
     * Put resource to repository, creating the missing remote directories.
     *
     * @param sourceFile   the local file to upload
     * @param destResource the resource in the repository
     * @throws TransferFailedException if there were errors communicating with the repository
     */
    private void putFile(File sourceFile, Resource destResource)
            throws TransferFailedException {

        try {
            // The walk starts from the base directory, so the segments below resolve relative to
            // it.
            connection.changeDirectory(getRepository().getBasedir());
        } catch (Exception e) {
            throw new TransferFailedException(
                    new StringBuffer(
                            "Error changing to the remote maven base directory: ")
                            .append(getRepository().getBasedir()).append(
                                    ", does it exist?").toString(), e);
        }
        // now change to the destination directory
        String[] dirs = PathUtils.dirnames(destResource.getName());

        // Works like mkdir -p: each segment that cannot be entered is created, then entered. For
        // example, with "org/foo" present, only "1.0" is created. Failing to create or enter a
        // segment aborts the upload.
        for (int i = 0; i < dirs.length; i++) {
            try {
                connection.changeDirectory(dirs[i]);
            } catch (Exception ex) {
                String debugMsg = new StringBuffer(
                        "Could not change to remote directory: ").append(
                        dirs[i]).append(", for the remote resource: ").append(
                        destResource).append(", I will try to create it.")
                        .toString();
                fireSessionDebug(new StringBuffer(debugMsg)
                        .append(ex.toString()).toString());
                try {
                    connection.makeDirectory(dirs[i]);
                } catch (Exception e) {
                    String msg = new StringBuffer(
                            "Could not create the remote directory: ").append(
                            dirs[i]).append(", for the remote resource: ").append(
                            destResource).toString();
                    throw new TransferFailedException(msg, e);
                }
                try {
                    connection.changeDirectory(dirs[i]);
                } catch (Exception e) {
                    String msg = new StringBuffer(
                            "Could not change to the remote directory: ").append(
                            dirs[i]).append(", for the remote resource: ").append(
                            destResource).toString();
                    throw new TransferFailedException(msg, e);
                }
            }
        }

        try {
            // The FTPFile below names the parent path relative to the base directory, so the
            // session moves back there before uploading.
            connection.changeDirectory(getRepository().getBasedir());
        } catch (Exception e) {
            throw new TransferFailedException(
                    new StringBuffer("Unable to return to the base directory: ").append(
                            getRepository().getBasedir()).toString(), e);
        }

        String fileName = destResource.getName();
        // For example, "org/foo/1.0/foo-1.0.jar" gives directory "org/foo/1.0" and file
        // "foo-1.0.jar".
        FTPFile putFile = new FTPFile(PathUtils.dirname(fileName),
                    PathUtils.filename(fileName));
        
        fireTransferDebug(new StringBuffer("resource = ").append(destResource).toString());

        firePutStarted(destResource, sourceFile);
        try {
            FileInputStream fis = new FileInputStream(sourceFile);
            BufferedInputStream bif = new BufferedInputStream(fis);
            // Wrapping order is file, then buffer, then observer, so progress events fire as the
            // library pulls bytes.
            ReadsObservableInputStream rois = new ReadsObservableInputStream(
                    bif);
            rois.addReadListener(new FTPReadListener(this, destResource,
                    sourceFile, TransferEvent.TRANSFER_PROGRESS,
                    TransferEvent.REQUEST_PUT));
            try {
                connection.uploadStream(rois, putFile);
            } finally {
                // Closing the outer stream also closes the buffered and file streams beneath it,
                // whether or not the upload failed.
                rois.close();
            }

        } catch (Exception ex) {
            throw new TransferFailedException(
                    new StringBuffer("Error transferring over FTP the local file: ").append(
                            sourceFile).append(", to the remote resource: ").append(
                            destResource).toString(),
                    ex);
        }
    }

    /**
     * Uploading through a stream is not supported.
     */
    public void fillOutputData(OutputData outputData)
            throws TransferFailedException {
        // Every stream-based upload ends here. put(File, String) is overridden to upload from a
        // file and never calls this.
        throw new TransferFailedException(
                "Error transferring over FTP",
                new UnsupportedOperationException(
                        "Upload through stream not supported"));
    }

    /**
     * Trigger a complete event: we have properly put the resource.
     *
     * @param resource Resource that was uploaded.
     * @param localFile Local file that was uploaded.
     */
    protected void firePutCompleted(Resource resource, File localFile) {
        super.firePutCompleted(resource, localFile);
    }

    /**
     * Return the connection type for the given protocol.
     *
     * @param protocol
     * @return the connection type identifier, the plain FTP one if the
     * protocol is null or unknown
     */
    private String getConnTypeForProtocol(String protocol) {

        String connType = null;

        if (protocol != null) {
            connType = (String) protocol2ConnType.get(protocol);
        }

        if (connType == null) {
            connType = CONNECTION_TYPES[0];
        }

        return connType;
    }

}
