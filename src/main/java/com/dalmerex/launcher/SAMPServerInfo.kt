/*
 * Holds one game server's listing data and lets it travel as a Parcel, as Gson JSON, and through
 * updateServerInfo. Some constructor parameters only seed properties with other names, and the
 * address is kept as text and parsed back by the address getter. Identity is address plus port
 * alone, so equals, hashCode and any hashed collection ignore name, counts and favorite.
 */
package com.dalmerex.launcher

import android.os.Parcel
import android.os.Parcelable

import java.net.InetAddress
import java.util.Objects

class SAMPServerInfo(
    number: Int = 0,
    var serverName: String = "",
    ip: InetAddress = InetAddress.getByAddress(ByteArray(4)),
    var port: Int = 0,
    password: Boolean = false,
    var currentPlayerCount: Int = 0,
    var maxPlayerCount: Int = 0,
    plotPointsInt: Array<Int> = Array(24) { 0 },
    var source: Source = Source.ARIZONA
) : Parcelable {

    enum class Source {
        ARIZONA, DIAMOND, VILLAGE
    }

    // id, hasPassword and plotPoints start from number, password and plotPointsInt, and can change
    // later.
    var id: Int = number
    // The address is kept as text: Gson cannot write or read an InetAddress
    private var host: String = ip.hostAddress ?: ""
    var hasPassword: Boolean = password
    var plotPoints: Array<Int> = plotPointsInt
    // favorite is not a constructor parameter; createFromParcel sets it after construction.
    var favorite: Boolean = false

    // host is always an IP literal, so no lookup is done
    val address: InetAddress
        get() = InetAddress.getByName(host)

    // Copies every field except favorite, which keeps its value. Afterwards plotPoints refers to
    // the same array as other's.
    fun updateServerInfo(other: SAMPServerInfo) {
        id = other.id
        serverName = other.serverName
        host = other.host
        port = other.port
        hasPassword = other.hasPassword
        currentPlayerCount = other.currentPlayerCount
        maxPlayerCount = other.maxPlayerCount
        plotPoints = other.plotPoints
        source = other.source
    }

    // Two entries with equal address and port are equal whatever their names or counts, and
    // hashCode below uses the same two values.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SAMPServerInfo) return false
        return address == other.address && port == other.port
    }

    override fun hashCode(): Int {
        return Objects.hash(address, port)
    }

    // The write order here must match the read order in createFromParcel exactly. Booleans are
    // written as 1 or 0, and source is written by its name.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(serverName)
        parcel.writeString(host)
        parcel.writeInt(port)
        parcel.writeInt(if (hasPassword) 1 else 0)
        parcel.writeInt(currentPlayerCount)
        parcel.writeInt(maxPlayerCount)
        parcel.writeIntArray(plotPoints.toIntArray())
        parcel.writeString(source.name)
        parcel.writeInt(if (favorite) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<SAMPServerInfo> {
            override fun createFromParcel(parcel: Parcel): SAMPServerInfo {
                // Kotlin evaluates arguments in the order they are written, so each read here
                // lines up with the matching write in writeToParcel.
                return SAMPServerInfo(
                    number = parcel.readInt(),
                    serverName = parcel.readString() ?: "",
                    ip = InetAddress.getByName(parcel.readString()),
                    port = parcel.readInt(),
                    password = parcel.readInt() == 1,
                    currentPlayerCount = parcel.readInt(),
                    maxPlayerCount = parcel.readInt(),
                    plotPointsInt = parcel.createIntArray()!!.toTypedArray(),
                    source = Source.valueOf(parcel.readString()!!)
                ).apply { favorite = parcel.readInt() == 1 }
            }

            override fun newArray(size: Int): Array<SAMPServerInfo?> {
                return arrayOfNulls(size)
            }
        }
    }
}
