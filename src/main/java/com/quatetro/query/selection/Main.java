/*
 * Reads a request description from the INI file named by filein=, asks a TCP service for one
 * response line and writes a two-line result file named by fileout= (module name, then the
 * response). ACTION 0 answers OK at once, without any network call. When HOST is
 * QUERY_CLUSTER_MODE, node addresses come from numbered CLUSTER_nn sections and valid nodes are
 * tried in order until one answers. Otherwise the single HOST/PORT pair is used. Connection
 * failures are reported as ERROR_CONNECTION, and configuration failures as ERROR.
 */
package com.quatetro.query.selection;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class Main {
	private static final String MODULE_NAME = "JAVAPRESELECTION";


	public static void main(String[] args) {
		if (args.length < 2) {
			printUsage();
			return;
		}

		String fileIn = null;
		String fileOut = null;


		// Arguments are matched by prefix in any order; a repeated prefix keeps its last value and
		// unknown arguments are ignored.
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("filein=")) {
				fileIn = args[i].substring("filein=".length());
			}
			else if (args[i].startsWith("fileout=")) {
				fileOut = args[i].substring("fileout=".length());
			}
		}

		if (fileIn == null || fileOut == null) {
			printUsage();
			return;
		}

		System.out.println("Filein: " + fileIn);
		System.out.println("Fileout: " + fileOut);




		// VARIABLES
		String response = "ERROR";
		boolean ResponseAlreadyWrite = false;
		String dossierId = "";
		String host = "";
		String port = "";
		int nbCluster = 0;
		PINIFile iniFile = null;


		String language = "";


		System.out.println("Reading INI file " + fileIn + " ....");
		iniFile = new PINIFile(fileIn);
		// ACTION defaults to "1", so a file without it goes on to the network request.
		String action = iniFile.getStringValue("GENERAL", "ACTION", "1");
		System.out.println("Action: " + action);

		if ("0".equals(action)) {
			response = "OK";
			sendReturnCode(fileIn, fileOut, response);
			return;
		}


		host = iniFile.getStringValue("CONNECTION", "HOST");
		port = iniFile.getStringValue("CONNECTION", "PORT");

		System.out.println("Host: " + host);
		System.out.println("Port: " + port);





		dossierId = iniFile.getStringValue("GENERAL", "NUDOSS");
		System.out.println("Dossier ID: " + dossierId);

		language = iniFile.getStringValue("GENERAL", "LANG");
		System.out.println("Language: " + language);

		// si require QUERY_CLUSTER_MODE
		if (host.equalsIgnoreCase("QUERY_CLUSTER_MODE"))
		{
			// Creation des tableaux avec les informations liés au nombre de node  et leur ports
			List<String> portsCluster = new ArrayList<String>();
			List<String> hostsCluster = new ArrayList<String>();
			System.out.println(" ***** Query in clustering mode  ***** ");

			// Recuperation du nombre de clusters: la partie du PORT apres le premier '_'
			int posUnderscore = port.indexOf("_");
			// With PORT "X_3" this yields 3 nodes. A PORT without '_' makes indexOf return -1, so
			// the whole string is parsed; a non-numeric suffix leaves 0 nodes, answered as ERROR.
			try
			{
				// getStringValue returns "" for a missing key, so an empty PORT also fails
				// parseInt here and gives 0 nodes.
				nbCluster = Integer.parseInt(port.substring(posUnderscore+1,  port.length()));
			}
			catch (NumberFormatException e)
			{
				nbCluster = 0;
			}
			String numCluster = "";
			String clusterIdent = "";

			System.out.println(" Query in clustering mode with : " + nbCluster + " nodes");


			// cptCluster and numCluster are reused by the call loop below, so their values from
			// this scan do not carry over.
			int cptCluster = 1;
			boolean hostOk = true;
			int cptClusterValid = 0;

			// On parcours les informations de connexion des clusters.
			// On detecte les configuration non valides et on les signale.
			// On n'emporte que les cluster correctement configures
			for (cptCluster = 1;cptCluster<=nbCluster;cptCluster++)
			{
				hostOk = true;
				// Pads to two digits to build section names: node 3 reads CLUSTER_03, node 12
				// reads CLUSTER_12.
				if (cptCluster < 10)
				{
					numCluster = "0" + Integer.toString(cptCluster);
				}
				else
				{
					numCluster = Integer.toString(cptCluster);
				}
				clusterIdent = "CLUSTER_" + numCluster;

				host = iniFile.getStringValue(clusterIdent, "HOST");
				port = iniFile.getStringValue(clusterIdent, "PORT");

				System.out.println(" CLUSTER_" + numCluster + " HOST : " + host + " PORT :" + port);
				// Si HOST vaut NUL ou n'est pas renseigné
				if (host == "")
				{
					System.out.println(" WARNING configuration for CLUSTER_" + numCluster + " : HOST is not configured ");
					hostOk = false;
				}
				if (host == null)
				{
					System.out.println(" WARNING configuration for CLUSTER_" + numCluster + " : HOST is not configured ");
					hostOk = false;
				}
				// Si PORT vaut NUL ou n'est pas renseigné
				if (port == "")
				{
					System.out.println(" WARNING configuration for CLUSTER_" + numCluster + " : PORT is not configured ");
					hostOk = false;
				}
				if (port == null)
				{
					System.out.println(" WARNING configuration for CLUSTER_" + numCluster + " : PORT is not configured ");
					hostOk = false;
				}
				// Si PORT n'est pas un numerique
				if (!isNumeric(port))
				{
					System.out.println(" WARNING configuration for CLUSTER_" + numCluster + " : PORT is not numeric ");
					hostOk = false;
				}

				// Si les informations de connexion valides, ont ajouté le host et son port aux tableaux
				if (hostOk)
				{
					hostsCluster.add(host);
					portsCluster.add(port);
					cptClusterValid++;
				}
			}

			// test de validiter des cluster et du dossierId
			if((cptClusterValid==0) | (dossierId==null))
			{
				if (cptClusterValid == 0)
				{
					System.out.println(" ERROR INVALID configuration for any CLUSTERS");
				}
				if ((dossierId==null) | (dossierId==""))
				{
					System.out.println(" ERROR dossierId is not available ");
				}
				// ecriture du fichier FOUT
				try
				{
					response = "ERROR";
					ResponseAlreadyWrite = true;
					System.out.println("Writing response to file " + fileOut + " ...");
					FileWriter fileWriter = new FileWriter(fileOut);
					PrintWriter writer = new PrintWriter(fileWriter);
					writer.println(MODULE_NAME);
					writer.println(response);
					fileWriter.close();
					System.out.println("Wrote response to file " + fileOut);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			/** On fait appel aux clusters valides, jusqu'a la premiere reponse **/
			boolean processOK = false;
			// processOK stops the loop at the first node that answers. The index runs over the
			// valid-node lists, so numCluster here counts valid nodes and can differ from the
			// CLUSTER_ section number when an earlier section was skipped.
			for (cptCluster = 1;(!processOK) && (cptCluster<=cptClusterValid);cptCluster++)
			{
				// Creation du nom du cluster
				if (cptCluster < 10)
				{
					numCluster = "0" + Integer.toString(cptCluster);
				}
				else
				{
					numCluster = Integer.toString(cptCluster);
				}

				System.out.println(" Opening socket for cluster host : " + hostsCluster.get(cptCluster-1) + " port : " + portsCluster.get(cptCluster-1));
				Socket socket = null;
				try
				{
					// A port that parseInt or Socket rejects fails this node like a connection error.
					socket = new Socket(hostsCluster.get(cptCluster-1), Integer.parseInt(portsCluster.get(cptCluster-1)));
					System.out.println("Writing request ...");
					PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
					// The request is the dossier id directly followed by the language code, sent
					// without a line terminator. The reply is read as one line.
					printWriter.print(dossierId + language);
					printWriter.flush();
					System.out.println("Wrote request. Reading response ...");
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					response = reader.readLine();
					System.out.println("Read response: " + response);
					System.out.println("Closing socket ...");
					socket.close();
					System.out.println("Socket closed");
					// The socket is already closed, so an empty reply is turned into the same
					// failure path as a connection error.
					if (response == null) throw new IOException("No response");
					// on signal de la réussite
					processOK = true;
				}catch (IOException | IllegalArgumentException ie)
				{
					System.out.println(" Echec request for node " + numCluster + " host : " + hostsCluster.get(cptCluster-1) + " port : " + portsCluster.get(cptCluster-1));
					response = "ERROR_CONNECTION";
				}finally
				{
					// Runs after the try succeeds or fails, so the result file is written once:
					// after the first success, or after the last node fails with ERROR_CONNECTION.
					if ((cptCluster == cptClusterValid) && (!processOK))
					{
						System.out.println("******** Any clusters solicited but not responded ******** ");
					}
					if ((cptCluster == cptClusterValid) || (processOK))
					{
						try
						{
							// ecriture du fichier FOUT
							ResponseAlreadyWrite = true;
							System.out.println("Writing response to file " + fileOut + " ...");
							FileWriter fileWriter = new FileWriter(fileOut);
							PrintWriter writer = new PrintWriter(fileWriter);
							writer.println(MODULE_NAME);
							writer.println(response);
							fileWriter.close();
							System.out.println("Wrote response to file " + fileOut);
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		}
		else
		{
			try
			{
				// If connection information is null we return ERROR.
				if (host == null || port == null || dossierId == null || language == null) {
					response = "ERROR";
					sendReturnCode(fileIn, fileOut, response);
					return;
				}
				System.out.println("Opening socket to " + host + ":" + port + " ...");
				Socket socket = new Socket(host, Integer.parseInt(port));
				System.out.println("Writing request ...");
				PrintWriter printWriter = new PrintWriter(socket.getOutputStream(), true);
				printWriter.print(dossierId + language);
				printWriter.flush();
				System.out.println("Wrote request. Reading response ...");
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				response = reader.readLine();
				System.out.println("Read response: " + response);
				System.out.println("Closing socket ...");
				socket.close();
				System.out.println("Socket closed");
				if (response == null) throw new IOException("No response");
			}catch (IOException ie)
			{
				response = "ERROR_CONNECTION";
				System.out.println("END ");
			} finally {
				try
				{
					// Only the cluster branch sets ResponseAlreadyWrite, so in this branch the
					// finally block writes whatever response the try left: the server line, or
					// ERROR_CONNECTION.
					if (!ResponseAlreadyWrite)
					{
						System.out.println("END Writing response to file " + fileOut + " ...");
						FileWriter fileWriter = new FileWriter(fileOut);
						PrintWriter writer = new PrintWriter(fileWriter);
						writer.println(MODULE_NAME);
						writer.println(response);
						fileWriter.close();
						System.out.println("END Wrote response to file " + fileOut);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}
	}

	public static void printUsage() {
		System.out.println("Usage : java com.quatetro.query.selection.Main filein=[filein] fileout=[fileout]");
	}

	/**
	 * Accepts only characters for which Character.isDigit is true, so a sign or spaces make it
	 * false. A null argument throws NullPointerException when toCharArray is called.
	 */
	public static boolean isNumeric(String str)
	{
		  for (char c : str.toCharArray())
		  {
		    if (!Character.isDigit(c)) return false;
		  }
		  return true;
	}


	/**
	 * Writes the same two-line format as the inline writers: the module name, then the response.
	 * Write failures are only printed, so the caller never learns of them.
	 */
	public static void sendReturnCode(String fileIn, String fileOut, String response) {
		try
		{
			System.out.println("Writing response to file " + fileOut + " ...");
			FileWriter fileWriter = new FileWriter(fileOut);
			PrintWriter writer = new PrintWriter(fileWriter);
			writer.println(MODULE_NAME);
			writer.println(response);
			fileWriter.close();
			System.out.println("Wrote response to file " + fileOut);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
