/*
 * Starts the server. It prints a banner and takes the config path from the arguments or a default.
 * It then checks the running Java version and, if that passes, hands the version text and config
 * path to a new WhisperManager. With -? as the only argument, it prints credits and exits before
 * any config is used.
 */
package com.quarivik.nl.Core;

public class BRIBBLEserver {
    /**
     * When true, WhisperManager is started whatever checkJavaVersion returns; nothing in this
     * class changes it.
     */
    private static boolean bypass_check = false;

    public static void main(String[] args) throws Exception {
        String version = "1.5.35 Beta (Codename Stan) - 9th of December 2004)";
        System.out.println("Loading BRIBBLEserver core");
        System.out.println(
                new StringBuffer("Version ")
                        .append(version)
                        .append("\n")
                        .toString());

        System.out.println("Copyright Acme Software, John Doe and Richard Roe");
        String configDir = "";

        // Only the exact pair -c path selects a config; any other argument count or flag falls
        // through to the default below.
        if (args.length == 2) {
            String command = args[0];
            if (command.equals("-c")) {
                configDir = args[1];
            }
        }
        if (args.length == 1) {
            String command = args[0];
            if (command.equals("-?")) {
                displayHelp();
            }
        }
        if (configDir.equals("")) {
            System.out.println(
                    "No config file defined, using default. (TIP: Use -c configfile)");
            configDir = "./conf/quarivik.conf";
        }
        System.out.println(
                new StringBuffer("Loading config file from '")
                        .append(configDir)
                        .append("'")
                        .toString());

        if (checkJavaVersion() || bypass_check) {
            new WhisperManager(version, configDir);
        } else {
            System.out.println("Wrong java version detected. At least java 1.4 is required!");
        }
    }

    public static boolean checkJavaVersion() {
        String javaversion = System.getProperty("java.version");
        double minversion = 1.4;
        // The first three characters, such as the 1.4 of a 1.4.x value, are parsed as a double and
        // compared with the 1.4 minimum.
        double version = Double.parseDouble(javaversion.substring(0, 3));
        System.out.println(
                new StringBuffer("\nJava version detected: ").append(version).toString());
        if (version >= minversion) {
            return true;
        } else {
            return false;
        }
    }

    public static void displayHelp() {
        System.out.println("QUARIVIK is a product of Acme Software and John Doe");
        System.out.println("----------------------------------------------------");
        System.out.println("BRIBBLEserver Team:\n");
        System.out.println("Initial design: John Doe, Richard Roe");
        System.out.println("Extended design: John Doe, Jane Smith");
        System.out.println("Core development: John Doe, Richard Roe");
        System.out.println("Main development: John Doe");
        System.out.println("Assistance and testing: Jane Smith");
        System.out.println("\nFor more information visit: http://www.chatserver.example");
        System.out.println("\nFor support visit: http://forum.chatserver.example");
        // Ends the process here, so main never reaches the config and version steps after showing
        // help.
        System.exit(0);
    }

}
