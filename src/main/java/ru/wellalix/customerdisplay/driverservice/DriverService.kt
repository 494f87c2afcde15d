/*
 * Runs a background service that listens for driver messages on two TCP ports and also starts an
 * HTTP server. One thread reads a binary packet and the other reads a text packet; both pass the
 * decoded command and payload to the shared driverCommandInteractor. Each thread handles one
 * connection at a time, reads one packet from it, and answers with the single byte 0x06 if the
 * packet was handled or 0x15 if it was not. onStartCommand replaces any listener that is missing,
 * finished or interrupted, and onDestroy interrupts both listeners and waits for them to end. A
 * listener that fails cancels itself and broadcasts the restart action.
 */
package ru.wellalix.customerdisplay.driverservice

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.IOException
import java.net.BindException
import java.net.ServerSocket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets

import ru.wellalix.customerdisplay.binToInt
import ru.wellalix.customerdisplay.interactors.DriverCommandInteractor
import ru.wellalix.customerdisplay.model.entities.Command

/** Принимает сообщения отправленные Драйвером и выполняет соответствующие команды.
 */
class DriverService : Service() {

    /** Создание сервиса на слушании порта.
     */
    private var socketServerThread: SocketServerThread? = null
    /**
     * Text-protocol listener; like socketServerThread, it is replaced in onStartCommand when it is
     * null, dead or interrupted.
     */
    private var socketServerThreadEvotor: SocketServerThreadEvotor? = null
    /**
     * Created with the service but started only in onStartCommand, which also restarts it whenever
     * isAlive is false.
     */
    private var server: WebServer = WebServer()


    /** Обработчик команд драйвера.
     */
    private val driverCommandInteractor = DriverCommandInteractor()

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Service created")
    }

    override fun onBind(intent: Intent?): IBinder {
        TODO("not implemented")
    }

    /** Читает ровно len байт данных, выделяя память по мере их поступления.
     */
    private fun readData(inStream: DataInputStream, len: Int): ByteArray {
        // A negative length is rejected before any buffer is allocated.
        if (len < 0) throw IOException("Invalid data length: $len")
        // The buffer is capped at 8192 bytes, so a large declared length is not allocated up
        // front; the output grows only as bytes arrive.
        val chunkSize = minOf(len, 8192)
        val out = ByteArrayOutputStream(chunkSize)
        val buffer = ByteArray(chunkSize)
        var remaining = len
        while (remaining > 0) {
            // read may return fewer bytes than requested, so the actual count n is subtracted; for
            // len 10000, one pass reads at most 8192 bytes and a later pass reads at most the
            // remaining 1808.
            val n = inStream.read(buffer, 0, minOf(remaining, buffer.size))
            // If the stream ends early, EOFException propagates to readPacket, which turns it into
            // a 0x15 reply.
            if (n < 0) throw EOFException()
            out.write(buffer, 0, n)
            remaining -= n
        }
        return out.toByteArray()
    }


    /**При первом запуске создает новый поток и, в случае успеха, запускает его.
     * При повторном вызове поток уже работает.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // A failed HTTP start is only logged, and the socket listeners still start.
            if (!server.isAlive) server.start();
        } catch (ioe: IOException) {
            Log.e(TAG, ioe.toString())
        }
        Log.i(TAG, "Service onStartCommand")
        // takeUnless keeps the current thread only if it exists, is alive and is not interrupted;
        // otherwise a new thread is built, stored and started, so repeated start commands reuse a
        // live listener.
        socketServerThread = socketServerThread.takeUnless { thread ->
            thread == null || !thread.isAlive || thread.isInterrupted
        } ?: run {
            SocketServerThread().apply {
                socketServerThread = this
                start()
            }
        }
        socketServerThreadEvotor = socketServerThreadEvotor.takeUnless { thread ->
            thread == null || !thread.isAlive || thread.isInterrupted
        } ?: run {
            SocketServerThreadEvotor().apply {
                socketServerThreadEvotor = this
                start()
            }
        }

        // Returns the restart mode that the base Service class gives by default.
        return super.onStartCommand(intent, flags, startId)
    }


    override fun onDestroy() {
        super.onDestroy()
        // Only a live thread is cancelled. join can block for up to READ_TIMEOUT or longer,
        // because interrupt does not wake a blocked accept or read.
        socketServerThread?.takeIf {
            it.isAlive
        }?.run {
            cancel()
            try {
                join()
                Log.d(TAG, "socketServerThread.join()")
            } catch (e: InterruptedException) {
                Log.w(TAG, e)
            }
        }
        // Same shutdown for the text listener; it logs the same message as the binary one.
        socketServerThreadEvotor?.takeIf {
            it.isAlive
        }?.run {
            cancel()
            try {
                join()
                Log.d(TAG, "socketServerThread.join()")
            } catch (e: InterruptedException) {
                Log.w(TAG, e)
            }
        }
    }

    /**
     * Listener for the binary protocol on SOCKET_SERVER_PORT.
     */
    private inner class SocketServerThread : Thread() {

        /** readPacket принимает сообщение от драйвера.
         * Сообщение начинается с байта 02h, который ищется среди первых 10 байт.
         * Следующий байт - байт команды,
         * затем 4 байта длины данных и сами данные.
         **/
        fun readPacket(inStream: DataInputStream): Boolean {
            var tempByte: Byte
            try {
                // i counts bytes that are not 0x02. If the marker is the third byte, the loop
                // breaks with i equal to 2; after ten other bytes, i reaches 10 and the check
                // below fails.
                var i = 0
                do {
                    tempByte = inStream.readByte();
                    if (tempByte != 2.toByte()) i++ else break
                } while (i <= 9)
                if (tempByte != 2.toByte()) {
                    Log.e(TAG, "ERROR! Protocol")
                    return false
                }
                var responseCommand = inStream.readByte()
                // toInt sign-extends the byte, so command bytes above 0x7F give negative codes.
                val command = Command.CommandInterpreter.valueOf(responseCommand.toInt())
                val dataLen = ByteArray(4)
                inStream.readFully(dataLen)
                val len = binToInt(
                    dataLen,
                    0,
                    dataLen.size
                )
                // readData rejects a negative length decoded from the header and reads exactly len
                // bytes otherwise.
                val data = readData(inStream, len)
                // The command runs on this listener thread, so the next connection is not accepted
                // until it returns.
                driverCommandInteractor.processCommand(command, data)
                return true
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            return false
        }
        
        override fun run() {
            Log.i(TAG, "Thread started")
            try {
                // The deadline is fixed once, and only bind retries count against it: roughly one
                // attempt every 100 ms for 10 s.
                val limit = SystemClock.elapsedRealtime() + PORT_RELEASE_TIMEOUT
                while (true) {
                    val serverSocket = try {
                        ServerSocket(SOCKET_SERVER_PORT)
                    } catch (e: BindException) {
                        Log.d(TAG, "Waiting for the release of the port")
                        SystemClock.sleep(100)
                        if (SystemClock.elapsedRealtime() > limit) {
                            throw BindException("Port in use: " + SOCKET_SERVER_PORT).apply {
                                initCause(e)
                            }
                        }
                        continue
                    }
                    // With the accept timeout, the loop rechecks the interrupt flag at least every
                    // 5 s while no client connects.
                    serverSocket.soTimeout = READ_TIMEOUT
                    while (!currentThread().isInterrupted) {
                        val socket = try {
                            // The same timeout on the client socket makes a silent client fail
                            // inside readPacket instead of blocking the listener.
                            serverSocket.accept().apply { soTimeout = READ_TIMEOUT }
                        } catch (e: SocketTimeoutException) {
                            continue
                        }
                        val inStream = DataInputStream(socket.getInputStream())

                        val outStream = DataOutputStream(socket.getOutputStream())

                        try {
                            // Each connection carries exactly one packet and gets one reply byte.
                            if (readPacket(inStream))
                                outStream.writeByte(0x06)
                            else
                                outStream.writeByte(0x15)
                        } catch (e: IOException) {
                            Log.e(TAG, e.toString())
                        }
                        // Closing the socket's streams also closes the socket; an IOException here
                        // escapes to the outer catch and triggers the restart broadcast.
                        inStream.close()
                        outStream.close()
                    }
                    // This is reached only after cancel has set the interrupt flag, and it stops
                    // the whole service, not just this thread.
                    serverSocket.close()
                    this@DriverService.stopSelf()
                    Log.d(TAG, "SocketServer disabled")
                    break
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e.toString())
                cancel()
                this@DriverService.sendBroadcast(Intent(BootCompletedBroadcastReceiver.ACTION_RESTART_DRIVER_SERVICE))
            }
        }

        fun cancel() {
            Log.d(TAG, "SocketServer cancel()")
            // interrupt only sets the flag that the accept loop polls; it does not unblock accept.
            interrupt()
        }
    }

    /**
     * Listener for the text protocol on SOCKET_SERVER_PORT_EVOTOR; its run loop matches
     * SocketServerThread except for the port and the parser.
     */
    private inner class SocketServerThreadEvotor : Thread() {

        /** readPacket принимает сообщение от драйвера в текстовом виде.
         * Сообщение начинается с символа '[', который ищется среди первых 201 байта.
         * Затем одна цифра - количество цифр в длине данных,
         * затем сама длина данных десятичными цифрами,
         * затем одна цифра - номер команды и данные.
         * Для команды SET_ADVANCED_MODE вместо данных читается один символ,
         * и при значении "1" первый байт данных устанавливается в 1.
         */
        fun readPacket(inStream: DataInputStream): Boolean {
            Log.i(TAG, "readPacket")
            try {
                var lstFindStartTail = 0
                while (lstFindStartTail <= 200) {
                    //TODO проверить корректно ли находится стартовый символ
                    if (inStream.readByte() == '['.toByte()) {
                        break
                    }
                    lstFindStartTail++
                }
                val curLenParam = ByteArray(1)
                for (i in curLenParam.indices) {
                    curLenParam[i] = inStream.readByte()
                }
                // One ASCII digit gives how many length digits follow. For the input "[3120"
                // followed by '4', the length is 120 and the command is 4. A non-digit throws
                // NumberFormatException, which gives a 0x15 reply.
                val len = String(curLenParam, StandardCharsets.UTF_8).toInt()
                var lenCommand: String = ""
                for (i in 1..len) {
                    val curByte = ByteArray(1)
                    for (j in curByte.indices) {
                        curByte[j] = inStream.readByte()
                    }
                    lenCommand += String(curByte, StandardCharsets.UTF_8)
                }

                val curCommand = ByteArray(1)
                for (i in curCommand.indices) {
                    curCommand[i] = inStream.readByte()
                }
                // The command is a single decimal digit, so only codes 0 to 9 can be sent this
                // way.
                val responseCommand = String(curCommand, StandardCharsets.UTF_8).toInt()
                val command = Command.CommandInterpreter.valueOf(responseCommand)
                val dataLen = lenCommand.toInt()
                val data: ByteArray
                // Only one byte is read here, whatever dataLen says; the array size is
                // min(dataLen, 1). For dataLen 3, the two extra bytes stay unread, and the
                // connection is closed after the reply.
                if (command == Command.SET_ADVANCED_MODE) {
                    val curVersion = ByteArray(1)
                    for (i in curVersion.indices) {
                        curVersion[i] = inStream.readByte()
                    }
                    data = ByteArray(minOf(dataLen, curVersion.size))
                    if (String(curVersion, StandardCharsets.UTF_8) == "1") {
                        data[0] = 1
                    }
                } else {
                    data = readData(inStream, dataLen)
                }

                driverCommandInteractor.processCommand(command, data)

            } catch (e: Exception) {
                Log.e(TAG, e.toString())
                return false
            }

            return true
        }

        override fun run() {
            Log.i(TAG, "Thread started")
            try {
                // Bind retry deadline, the same as in SocketServerThread.
                val limit = SystemClock.elapsedRealtime() + PORT_RELEASE_TIMEOUT
                while (true) {
                    val serverSocket = try {
                        ServerSocket(SOCKET_SERVER_PORT_EVOTOR)
                    } catch (e: BindException) {
                        Log.d(TAG, "Waiting for the release of the port")
                        SystemClock.sleep(100)
                        if (SystemClock.elapsedRealtime() > limit) {
                            throw BindException("Port in use: " + SOCKET_SERVER_PORT_EVOTOR).apply {
                                initCause(e)
                            }
                        }
                        continue
                    }
                    // The 5 s accept timeout lets the loop notice cancel while idle.
                    serverSocket.soTimeout = READ_TIMEOUT
                    while (!currentThread().isInterrupted) {
                        val socket = try {
                            serverSocket.accept().apply { soTimeout = READ_TIMEOUT }
                        } catch (e: SocketTimeoutException) {
                            continue
                        }
                        val inStream = DataInputStream(socket.getInputStream())

                        val outStream = DataOutputStream(socket.getOutputStream())

                        try {
                            // One packet per connection; the reply is 0x06 on success and 0x15 on
                            // failure.
                            if (readPacket(inStream))
                                outStream.writeByte(0x06)
                            else
                                outStream.writeByte(0x15)
                        } catch (e: IOException) {
                            Log.e(TAG, e.toString())
                        }
                        inStream.close()
                        outStream.close()
                    }
                    // Reached only after cancel; stops the whole service.
                    serverSocket.close()
                    this@DriverService.stopSelf()
                    Log.d(TAG, "SocketServer disabled")
                    break
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e.toString())
                cancel()
                this@DriverService.sendBroadcast(Intent(BootCompletedBroadcastReceiver.ACTION_RESTART_DRIVER_SERVICE))
            }
        }

        fun cancel() {
            Log.d(TAG, "SocketServer cancel()")
            interrupt()
        }
    }

    companion object {
        private const val TAG = "DriverService"
        /**
         * The binary protocol uses port 59900, the text protocol 59901, and WebServer listens on
         * 59902.
         */
        private const val SOCKET_SERVER_PORT = 59900
        private const val SOCKET_SERVER_PORT_EVOTOR = 59901
        /**
         * Applies both to waiting in accept and to reads on each client socket.
         */
        private const val READ_TIMEOUT = 5_000 //ms
        /**
         * How long a busy port is retried before the listener gives up.
         */
        private const val PORT_RELEASE_TIMEOUT = 10_000 //ms
    }
}
