/* Stand-in for the AMap route result type (com.amap.api.services.route); the app asks for walking routes only. */
package com.amap.api.services.route;

public class RideRouteResult {
}
