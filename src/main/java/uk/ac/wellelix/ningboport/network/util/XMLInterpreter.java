/*
 * Turns XML messages received as strings into network model objects: a login message into an
 * XMLLoginComm, and a data request into an XMLDataRequest holding a session, a GPS fix and an
 * optional task. Each parser builds a DOM, reads the first element of each expected name, and
 * fills model objects that were created before parsing began. When parsing fails partway, the
 * method still returns those objects with whatever was set before the failure. A parsed task is
 * also passed to TaskUpdate together with the session.
 */
package uk.ac.wellelix.ningboport.network.util;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import uk.ac.wellelix.ningboport.client.test.TaskUpdate;
import uk.ac.wellelix.ningboport.network.model.XMLDataRequest;
import uk.ac.wellelix.ningboport.network.model.XMLGps;
import uk.ac.wellelix.ningboport.network.model.XMLLogin;
import uk.ac.wellelix.ningboport.network.model.XMLLoginComm;
import uk.ac.wellelix.ningboport.network.model.XMLSession;
import uk.ac.wellelix.ningboport.network.model.XMLTask;

public class XMLInterpreter {

	/**
	 * Expects a login element with username, password and vehicleID children. The session is
	 * returned empty because nothing here fills it. If there is no login element, item(0) gives
	 * null and the type check throws into the catch.
	 */
	public static XMLLoginComm inteXmlLoginComm(String xmlData) {
		XMLLogin xmlLogin = new XMLLogin();
		XMLSession xmlSession = new XMLSession();

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			// do not resolve external entities in received data
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
			// getBytes uses the JVM's default charset, so how non-ASCII text decodes depends on
			// that setting.
			Document doc = dBuilder.parse(new ByteArrayInputStream(xmlData.getBytes()));

			// Normalizing merges adjacent text nodes, so each getTextContent call returns a value
			// as one string.
			doc.getDocumentElement().normalize();

			Node loginNode = doc.getElementsByTagName("login").item(0);

			if (loginNode.getNodeType() == Node.ELEMENT_NODE) {
				 xmlLogin.setUsername(((Element)loginNode).getElementsByTagName("username").item(0).getTextContent());
				 xmlLogin.setPassword(((Element)loginNode).getElementsByTagName("password").item(0).getTextContent());
				 xmlLogin.setVehicleID(((Element)loginNode).getElementsByTagName("vehicleID").item(0).getTextContent());
			}

			return new XMLLoginComm(xmlSession, xmlLogin);

		} catch (Exception e) {
			e.printStackTrace();
			return new XMLLoginComm(xmlSession, xmlLogin);
		}
	}



	public static XMLDataRequest inteXmlDataRequest(String xmlData) {
		System.out.println(xmlData);
		XMLSession xmlSession = new XMLSession();
		XMLGps xmlGps = new XMLGps();
		XMLTask xmlTask = null;

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			// do not resolve external entities in received data
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(new ByteArrayInputStream(xmlData.getBytes()));

			doc.getDocumentElement().normalize();

			//get the sessionNode, gpsNode and taskNode
			Node sessionNode = doc.getElementsByTagName("session").item(0);
			Node gpsNode = doc.getElementsByTagName("gps").item(0);
			Node taskNode = doc.getElementsByTagName("task").item(0);

			if (sessionNode.getNodeType() == Node.ELEMENT_NODE) {
				xmlSession.setDriverName(((Element)sessionNode).getElementsByTagName("driverName").item(0).getTextContent());
				// startDate and expireDate must be whole numbers. For example, "12.5" throws
				// NumberFormatException, which leaves expireDate and vehicleID unset.
				xmlSession.setStartTime(Long.parseLong(((Element)sessionNode).getElementsByTagName("startDate").item(0).getTextContent()));
				xmlSession.setExpireTime(Long.parseLong(((Element)sessionNode).getElementsByTagName("expireDate").item(0).getTextContent()));
				xmlSession.setVehicleID(((Element)sessionNode).getElementsByTagName("vehicleID").item(0).getTextContent());
			}

			// Only the task is null-checked, so a missing session or gps element throws instead of
			// being skipped.
			if (taskNode != null && taskNode.getNodeType() == Node.ELEMENT_NODE) {
				int sequenceNo = Integer.parseInt(((Element)taskNode).getElementsByTagName("sequenceID").item(0).getTextContent());
				// An unrecognised action word yields null, which is still stored in the XMLTask
				// and passed to TaskUpdate.
				XMLTask.Action action = stringToAction(((Element)taskNode).getElementsByTagName("action").item(0).getTextContent());
				//instantiate an object
				xmlTask = new XMLTask(sequenceNo, action);
				TaskUpdate taskUpdate = new TaskUpdate();
				// TaskUpdate receives the session as parsed above, so session parsing must come
				// before this step.
				taskUpdate.taskAction(xmlSession, sequenceNo,action);

			}

			if (gpsNode.getNodeType() == Node.ELEMENT_NODE) {
				xmlGps.setLatitude(Double.parseDouble(((Element)gpsNode).getElementsByTagName("latitude").item(0).getTextContent()));
				xmlGps.setLongitude(Double.parseDouble(((Element)gpsNode).getElementsByTagName("longitude").item(0).getTextContent()));
			}
			// The task is attached after construction and stays null when no task element was
			// present.
			XMLDataRequest request = new XMLDataRequest(xmlSession, xmlGps);
			request.setTask(xmlTask);
			return request;


		} catch (Exception e) {
			// The fallback request carries the partly filled session and gps. The task is included
			// only if its constructor had already run.
			System.out.println("error");
			XMLDataRequest request = new XMLDataRequest(xmlSession, xmlGps);
			request.setTask(xmlTask);
			return request;
		}


	}

	/**
	 * Matching is exact and case-sensitive, so "Start" returns null. A null argument throws
	 * NullPointerException.
	 */
	public static XMLTask.Action stringToAction(String value) {
		if (value.equals("start")) {
			return XMLTask.Action.start;
		} else if (value.equals("finish")) {
			return XMLTask.Action.finish;
		} else {
			return null;
		}
	}

	/**
	 * Uses the same exact, case-sensitive matching as stringToAction and returns null for unknown
	 * words.
	 */
	public static XMLTask.Status stringToStatus(String value) {
		if (value.equals("planned")) {
			return XMLTask.Status.planned;
		} else if (value.equals("started")) {
			return XMLTask.Status.started;
		} else if (value.equals("finished")) {
			return XMLTask.Status.finished;
		} else {
			return null;
		}
	}
}
