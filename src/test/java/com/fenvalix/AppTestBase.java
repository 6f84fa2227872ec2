/*
 * Gives every Robolectric test helpers for the main screen and sets theApp's static state back
 * before each test, then stops links and the communication service after it. The helpers start
 * Main, tap its rows, read its status and latest alert, and run a desktop-side task on its own
 * thread while the app keeps running until that task ends.
 */
package com.fenvalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.fenvalix.stubs.Desktop;
import com.fenvalix.stubs.Launcher;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.Socket;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Starts each test on a fresh app: the stand-ins registered and theApp's process-wide state back
 * to a first start, as a new process would have it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	Application m_app;

	@Before
	public void setUpApp() {
		Launcher.RegisterStandIns();
		m_app = RuntimeEnvironment.getApplication();
		// Static state outlives a test in the same JVM, so each field a test can change is set
		// back to its first-start value here.
		theApp.wifi = new SMSWiFi();
		theApp.m_queue = new SmsQueue();
		theApp.m_nConnectionStatus = 0;
		theApp.m_nConnectionType = 0;
		theApp.m_nConnectedWith = 0;
		theApp.m_bServiceStarted = false;
		theApp.m_bWidgetStarting = false;
		theApp.m_bWidgetRunning = false;
		theApp.m_bLicenseKeyExist = false;
		theApp.m_bAcceptWaiting = false;
		theApp.m_msgHandlerWidget = null;
		theApp.m_msgHandlerRepeat = null;
		theApp.m_bluetoothAdapter = null;
		theApp.m_btAddress = "";
		theApp.setActivityInfo("");
		// Now, so the idle check does not end a new link for time left over from an earlier test.
		theApp.m_liLastCommand = System.currentTimeMillis();
		// Each test's app starts its own ConnectionChecker, and those of earlier tests run on;
		// they forget the activity text they last saw, so that none of them blanks the status.
		for(Thread thread : Thread.getAllStackTraces().keySet())
			if(thread instanceof ConnectionChecker)
				((ConnectionChecker) thread).m_sStatus = "";
	}

	@After
	public void tearDownApp() throws Exception {
		// Stops every link the test opened before the service itself is stopped.
		theApp.wifi.StopAll();
		// Each call pops one queued start intent; null means none remain.
		while(shadowOf(m_app).getNextStartedService() != null)
			; // a start that was never served is dropped, not served now
		m_app.stopService(new Intent(m_app, CommunicationService.class));
		// Running 50 ms more lets the stop settle before the next test's reset.
		Launcher.Run(50);
	}

	static Main StartMain() {
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	static void Tap(Main main, int nRow) {
		shadowOf(main.getListView()).performItemClick(nRow);
	}

	static String Status(Main main) {
		return ((TextView) main.findViewById(R.id.labelStatus)).getText().toString();
	}

	static String LastMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Keeps the app running until the condition holds, at most 20 s.
	 */
	static void RunUntil(BooleanSupplier condition) throws InterruptedException {
		// After 20 s the loop gives up silently, leaving the caller's assert to fail.
		long nEnd = System.currentTimeMillis() + 20000;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < nEnd)
			Launcher.Run(50);
	}

	/**
	 * Starts the desktop's part on its own thread, and gives it time to listen first.
	 */
	static <T> FutureTask<T> StartDesktop(Callable<T> desktop) throws InterruptedException {
		FutureTask<T> task = new FutureTask<T>(desktop);
		new Thread(task).start();
		// 500 ms of head start so the desktop side is listening or dialing before the app goes on.
		Thread.sleep(500);
		return task;
	}

	/**
	 * Keeps the app running until the desktop's part is done, and returns its result.
	 */
	static <T> T Await(FutureTask<T> task) throws Exception {
		RunUntil(task::isDone);
		// A task still unfinished after RunUntil makes get throw TimeoutException; a failure
		// inside the task comes out as ExecutionException.
		return task.get(1, TimeUnit.SECONDS);
	}

	/**
	 * Taps the USB row and connects as the desktop does, until Main shows Connected.
	 */
	static Socket ConnectUsb(Main main) throws Exception {
		// Row 2 starts the USB connect; the desktop side then dials the local command port.
		Tap(main, 2);
		Socket link = Await(StartDesktop(() -> Desktop.Connect("127.0.0.1", Desktop.COMMAND_PORT, 15000)));
		// The socket can be up before Main's status text catches up, hence the wait.
		RunUntil(() -> Status(main).equals("Connected"));
		return link;
	}
}
