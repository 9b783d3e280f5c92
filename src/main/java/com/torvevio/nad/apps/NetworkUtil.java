/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback.
 */
package com.torvevio.nad.apps;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells without a Context whether a network is up: any interface besides loopback.
 */
public final class NetworkUtil {
   
   private NetworkUtil()
   {
   }
   
   public static boolean isAvailable()
   {
      try
      {
         Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
         // getNetworkInterfaces can return null when it finds no interface, which then reads as no
         // network.
         while (interfaces != null && interfaces.hasMoreElements())
         {
            NetworkInterface network = interfaces.nextElement();
            if (network.isUp() && !network.isLoopback())
               return true;
         }
      }
      catch (SocketException e)
      {
         e.printStackTrace();
      }
      return false;
   }
}
