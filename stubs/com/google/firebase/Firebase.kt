// Stand-in for Google's Firebase SDK entry point, an analytics service that is not rebuilt here.
package com.google.firebase

object Firebase
