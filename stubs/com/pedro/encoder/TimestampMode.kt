// Stand-in for RootEncoder (served by no registry reachable here): where frame timestamps come from.
package com.pedro.encoder

enum class TimestampMode { CLOCK }
