/*
 * Declares one shared, statically built template message for each operation on each data entity,
 * using the Get, Put and Qry request and response classes of the messages package. Get requests
 * take a key class, put requests a key class plus a data class and sometimes a maximum row count,
 * and query requests a filter class whose response names a row class and a row count. Several
 * response row classes equal the key or filter class of another request, so one message's result
 * can feed the next. The six newX methods at the end build a fresh message from a template's
 * runtime classes and sizes and attach the given listeners to that copy, leaving the shared field
 * as it was.
 */
package de.ixnovo.Kai;

import de.ixnovo.DataItems.B3DataGroupItem;
import de.ixnovo.Kai.data.DtaAbiBereich;
import de.ixnovo.Kai.data.DtaAbiBereichData;
import de.ixnovo.Kai.data.DtaAbiBereichPKey;
import de.ixnovo.Kai.data.DtaAbiStamm;
import de.ixnovo.Kai.data.DtaAbiStammData;
import de.ixnovo.Kai.data.DtaAbiStammPKey;
import de.ixnovo.Kai.data.DtaAnlTab;
import de.ixnovo.Kai.data.DtaAnlTabData;
import de.ixnovo.Kai.data.DtaAnlTabField;
import de.ixnovo.Kai.data.DtaAnlTabFieldData;
import de.ixnovo.Kai.data.DtaAnlTabFieldExtData;
import de.ixnovo.Kai.data.DtaAnlTabFieldPKey;
import de.ixnovo.Kai.data.DtaAnlTabPKey;
import de.ixnovo.Kai.data.DtaBereich;
import de.ixnovo.Kai.data.DtaBereichData;
import de.ixnovo.Kai.data.DtaBereichPKey;
import de.ixnovo.Kai.data.DtaBewegungen;
import de.ixnovo.Kai.data.DtaBewegungenPKey;
import de.ixnovo.Kai.data.DtaBewegungenPutResponse;
import de.ixnovo.Kai.data.DtaComboBox;
import de.ixnovo.Kai.data.DtaComboBoxSKey;
import de.ixnovo.Kai.data.DtaConnection;
import de.ixnovo.Kai.data.DtaConnectionData;
import de.ixnovo.Kai.data.DtaConnectionPKey;
import de.ixnovo.Kai.data.DtaConnectionSKey01;
import de.ixnovo.Kai.data.DtaCopyMandant;
import de.ixnovo.Kai.data.DtaCountData;
import de.ixnovo.Kai.data.DtaDownloadSuppRequest;
import de.ixnovo.Kai.data.DtaDownloadSuppResponse;
import de.ixnovo.Kai.data.DtaErgListe;
import de.ixnovo.Kai.data.DtaErgListeData;
import de.ixnovo.Kai.data.DtaErgListePKey;
import de.ixnovo.Kai.data.DtaErgListeSKey01;
import de.ixnovo.Kai.data.DtaEtage;
import de.ixnovo.Kai.data.DtaEtageData;
import de.ixnovo.Kai.data.DtaEtagePKey;
import de.ixnovo.Kai.data.DtaEtiLay;
import de.ixnovo.Kai.data.DtaEtiLayData;
import de.ixnovo.Kai.data.DtaEtiLayPKey;
import de.ixnovo.Kai.data.DtaEtiPos;
import de.ixnovo.Kai.data.DtaEtiPosData;
import de.ixnovo.Kai.data.DtaEtiPosPKey;
import de.ixnovo.Kai.data.DtaEtiTyp;
import de.ixnovo.Kai.data.DtaEtiTypData;
import de.ixnovo.Kai.data.DtaEtiTypPKey;
import de.ixnovo.Kai.data.DtaFileRequest;
import de.ixnovo.Kai.data.DtaFileResponse;
import de.ixnovo.Kai.data.DtaFreeItem;
import de.ixnovo.Kai.data.DtaFreeItemData;
import de.ixnovo.Kai.data.DtaFreeItemErwData;
import de.ixnovo.Kai.data.DtaFreeItemPKey;
import de.ixnovo.Kai.data.DtaGang;
import de.ixnovo.Kai.data.DtaGangChkSum;
import de.ixnovo.Kai.data.DtaGangData;
import de.ixnovo.Kai.data.DtaGangPKey;
import de.ixnovo.Kai.data.DtaGangSKey01;
import de.ixnovo.Kai.data.DtaGebaeude;
import de.ixnovo.Kai.data.DtaGebaeudeData;
import de.ixnovo.Kai.data.DtaGebaeudePKey;
import de.ixnovo.Kai.data.DtaHType;
import de.ixnovo.Kai.data.DtaHTypeData;
import de.ixnovo.Kai.data.DtaHTypePKey;
import de.ixnovo.Kai.data.DtaHis;
import de.ixnovo.Kai.data.DtaHisData;
import de.ixnovo.Kai.data.DtaHisDetail;
import de.ixnovo.Kai.data.DtaHisDetailData;
import de.ixnovo.Kai.data.DtaHisDetailPKey;
import de.ixnovo.Kai.data.DtaHisPKey;
import de.ixnovo.Kai.data.DtaHisSKey01;
import de.ixnovo.Kai.data.DtaInv;
import de.ixnovo.Kai.data.DtaInvData;
import de.ixnovo.Kai.data.DtaInvFotoGetReq;
import de.ixnovo.Kai.data.DtaInvFotoGetResp;
import de.ixnovo.Kai.data.DtaInvFotoPKey;
import de.ixnovo.Kai.data.DtaInvFotoPutReq;
import de.ixnovo.Kai.data.DtaInvFotoPutResp;
import de.ixnovo.Kai.data.DtaInvFotoTmpGetReq;
import de.ixnovo.Kai.data.DtaInvFotoTmpPutReq;
import de.ixnovo.Kai.data.DtaInvFremdSKey;
import de.ixnovo.Kai.data.DtaInvNum;
import de.ixnovo.Kai.data.DtaInvPKey;
import de.ixnovo.Kai.data.DtaInvSKey01;
import de.ixnovo.Kai.data.DtaInvSammelPKey;
import de.ixnovo.Kai.data.DtaInvSammelPutRequest;
import de.ixnovo.Kai.data.DtaInvSammelPutResponse;
import de.ixnovo.Kai.data.DtaInvStatistik;
import de.ixnovo.Kai.data.DtaInvStatistikPKey;
import de.ixnovo.Kai.data.DtaInvTmp;
import de.ixnovo.Kai.data.DtaInvTmpData;
import de.ixnovo.Kai.data.DtaJournal;
import de.ixnovo.Kai.data.DtaJournalDetail;
import de.ixnovo.Kai.data.DtaJournalPKey;
import de.ixnovo.Kai.data.DtaJournalSKey01;
import de.ixnovo.Kai.data.DtaLayoutDef;
import de.ixnovo.Kai.data.DtaLayoutDefData;
import de.ixnovo.Kai.data.DtaLayoutDefPKey;
import de.ixnovo.Kai.data.DtaLoginCode;
import de.ixnovo.Kai.data.DtaLoginCodeContainer;
import de.ixnovo.Kai.data.DtaMandant;
import de.ixnovo.Kai.data.DtaMandantData;
import de.ixnovo.Kai.data.DtaMandantPKey;
import de.ixnovo.Kai.data.DtaMandantSKey01;
import de.ixnovo.Kai.data.DtaMandantSKey02;
import de.ixnovo.Kai.data.DtaMeldeClientConfig;
import de.ixnovo.Kai.data.DtaMeldeClientConfigData;
import de.ixnovo.Kai.data.DtaMeldeClientConfigPKey;
import de.ixnovo.Kai.data.DtaMengenEinheit;
import de.ixnovo.Kai.data.DtaMengenEinheitData;
import de.ixnovo.Kai.data.DtaMengenEinheitPKey;
import de.ixnovo.Kai.data.DtaOrgEinheit;
import de.ixnovo.Kai.data.DtaOrgEinheitData;
import de.ixnovo.Kai.data.DtaOrgEinheitPKey;
import de.ixnovo.Kai.data.DtaPerm;
import de.ixnovo.Kai.data.DtaPermData;
import de.ixnovo.Kai.data.DtaPermPKey;
import de.ixnovo.Kai.data.DtaRaum;
import de.ixnovo.Kai.data.DtaRaumData;
import de.ixnovo.Kai.data.DtaRaumListe;
import de.ixnovo.Kai.data.DtaRaumListeData;
import de.ixnovo.Kai.data.DtaRaumListePKey;
import de.ixnovo.Kai.data.DtaRaumListeSKey01;
import de.ixnovo.Kai.data.DtaRaumPKey;
import de.ixnovo.Kai.data.DtaReqContainer;
import de.ixnovo.Kai.data.DtaResID;
import de.ixnovo.Kai.data.DtaResIDPKey;
import de.ixnovo.Kai.data.DtaRubrik;
import de.ixnovo.Kai.data.DtaRubrikData;
import de.ixnovo.Kai.data.DtaRubrikPKey;
import de.ixnovo.Kai.data.DtaServerMetaData;
import de.ixnovo.Kai.data.DtaStapel;
import de.ixnovo.Kai.data.DtaStapelData;
import de.ixnovo.Kai.data.DtaStapelPKey;
import de.ixnovo.Kai.data.DtaSupportFileData;
import de.ixnovo.Kai.data.DtaSupportPackage;
import de.ixnovo.Kai.data.DtaSupportPackageRequest;
import de.ixnovo.Kai.data.DtaTabellen;
import de.ixnovo.Kai.data.DtaTabellenData;
import de.ixnovo.Kai.data.DtaTabellenPKey;
import de.ixnovo.Kai.data.DtaThreadStepData;
import de.ixnovo.Kai.data.DtaUType;
import de.ixnovo.Kai.data.DtaUTypeData;
import de.ixnovo.Kai.data.DtaUTypePKey;
import de.ixnovo.Kai.data.DtaUser;
import de.ixnovo.Kai.data.DtaUserData;
import de.ixnovo.Kai.data.DtaUserPKey;
import de.ixnovo.Kai.data.DtaUserSKey01;
import de.ixnovo.Kai.data.DtaUserSKey02;
import de.ixnovo.Kai.data.DtaZaehlListe;
import de.ixnovo.Kai.data.DtaZaehlListeData;
import de.ixnovo.Kai.data.DtaZaehlListePKey;
import de.ixnovo.halloServer.messages.B3MessageGetRequest;
import de.ixnovo.halloServer.messages.B3MessageGetResponse;
import de.ixnovo.halloServer.messages.B3MessageListener;
import de.ixnovo.halloServer.messages.B3MessagePutRequest;
import de.ixnovo.halloServer.messages.B3MessagePutResponse;
import de.ixnovo.halloServer.messages.B3MessageQryRequest;
import de.ixnovo.halloServer.messages.B3MessageQryResponse;

/**
 * Hier werden die IO-Messages definiert.
 */

public class MessageFactory {
    
    // Inventar --------------------------------------------------------------
    
    public final static B3MessageGetRequest getInvReq = new B3MessageGetRequest(DtaInvPKey.class);
    
    /**
     * Answers getInvReq: the request carries only a DtaInvPKey, while the answer carries the
     * complete DtaInv record.
     */
    public final static B3MessageGetResponse getInvResp = new B3MessageGetResponse(DtaInv.class);
    
    /**
     * Looks a record up by the secondary key DtaInvFremdSKey instead of the primary key.
     */
    public final static B3MessageGetRequest getInvFremdReq = new B3MessageGetRequest(DtaInvFremdSKey.class);
    
    /**
     * Same payload class as getInvResp, but built by its own constructor call, so the two lookups
     * do not share one response object.
     */
    public final static B3MessageGetResponse getInvFremdResp = new B3MessageGetResponse(DtaInv.class);
    
    /**
     * Get response holding only a DtaInvPKey, which is the key class getInvReq takes, so its
     * result can key a full lookup.
     */
    public final static B3MessageGetResponse getInvNumResp = new B3MessageGetResponse(DtaInvPKey.class);
    
    /**
     * The third argument 100 is the maximum row count that newPutReq later reads back through
     * getMaxZeilen; put requests built with two arguments get whatever the constructor sets by
     * default.
     */
    public final static B3MessagePutRequest putInvReq = new B3MessagePutRequest(DtaInvPKey.class, DtaInvData.class, 100);
    
    /**
     * Has its own key class and its own payload class, and is answered by putInvSammelResp rather
     * than by putInvResp.
     */
    public final static B3MessagePutRequest putInvSammelReq = new B3MessagePutRequest(DtaInvSammelPKey.class, DtaInvSammelPutRequest.class);
    
    public final static B3MessagePutResponse putInvSammelResp = new B3MessagePutResponse(DtaInvSammelPutResponse.class);
    
    /**
     * Answers with a whole DtaInv, key and data together, rather than with the DtaInvData class
     * that putInvReq sends.
     */
    public final static B3MessagePutResponse putInvResp = new B3MessagePutResponse(DtaInv.class);
    
    /**
     * Key and payload are both DtaInvPKey, so the data part of this put is itself an inventory
     * key.
     */
    public final static B3MessagePutRequest putInvChgReq = new B3MessagePutRequest(DtaInvPKey.class, DtaInvPKey.class);
    
    /**
     * The answer is again a DtaInvPKey, not a full DtaInv record.
     */
    public final static B3MessagePutResponse putInvChgResp = new B3MessagePutResponse(DtaInvPKey.class);
    
    /**
     * Filters by the secondary key DtaInvSKey01; qryBewExpReq further down uses the same filter
     * class.
     */
    public final static B3MessageQryRequest qryInvReq = new B3MessageQryRequest(DtaInvSKey01.class);
    
    /**
     * DtaInv rows with a count of 100, smaller than the 1000 most list responses here use;
     * newQryResp copies this count from zeile.length.
     */
    public final static B3MessageQryResponse qryInvResp = new B3MessageQryResponse(DtaInv.class, 100);
    
    /**
     * Filters by DtaMandantPKey, the same filter class as qryStapelReq and most other top-level
     * lists in this class.
     */
    public final static B3MessageQryRequest qryInvStapelReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    /**
     * Filter is a DtaAbiStammPKey, which is also the class that getAbiKeyResp returns.
     */
    public final static B3MessageQryRequest qryInvAbiReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    
    /**
     * Filtered by a DtaUTypePKey; its rows are described by qryInvNumResp as DtaInvNum.
     */
    public final static B3MessageQryRequest qryInvNumReq = new B3MessageQryRequest(DtaUTypePKey.class);
    
    /**
     * DtaInvNum rows with a row count of 1000, ten times that of qryInvResp.
     */
    public final static B3MessageQryResponse qryInvNumResp = new B3MessageQryResponse(DtaInvNum.class, 1000);
    
    /**
     * Filter is a DtaGangPKey, so the DtaInvTmp rows are listed per Gang.
     */
    public final static B3MessageQryRequest qryInvTmpReq = new B3MessageQryRequest(DtaGangPKey.class);
    
    /**
     * DtaInvTmp rows with a count of 100, the same as qryInvResp.
     */
    public final static B3MessageQryResponse qryInvTmpResp = new B3MessageQryResponse(DtaInvTmp.class, 100);
    
    /**
     * Keyed by DtaZaehlListePKey, the row class of qryFotoTmpResp, and answered with DtaInvTmpData
     * alone.
     */
    public final static B3MessageGetRequest getInvTmpReq = new B3MessageGetRequest(DtaZaehlListePKey.class);
    
    public final static B3MessageGetResponse getInvTmpResp = new B3MessageGetResponse(DtaInvTmpData.class);
    
    /**
     * Uses the same key and data classes as the getInvTmpReq and getInvTmpResp pair, with a
     * maximum of 100 rows like putInvReq.
     */
    public final static B3MessagePutRequest putInvTmpReq = new B3MessagePutRequest(DtaZaehlListePKey.class, DtaInvTmpData.class, 100);
    
    /**
     * Answers with the combined DtaInvTmp class rather than the DtaInvTmpData that was sent.
     */
    public final static B3MessagePutResponse putInvTmpResp = new B3MessagePutResponse(DtaInvTmp.class);
    
    /**
     * Same filter class as qryInvAbiReq and qryAbiStatusReq, but a separate instance.
     */
    public final static B3MessageQryRequest qryInvTmpNewReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    
    // Stapel -------------------------------------------------------------------------
    
    public static final B3MessagePutRequest putStapelReq = new B3MessagePutRequest(DtaStapelPKey.class, DtaStapelData.class);
    
    /**
     * The answer repeats the DtaStapelData payload class instead of returning a combined
     * DtaStapel.
     */
    public static final B3MessagePutResponse putStapelResp = new B3MessagePutResponse(DtaStapelData.class);
    
    /**
     * Filters by DtaMandantPKey like qryInvStapelReq, which is a separate instance.
     */
    public final static B3MessageQryRequest qryStapelReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    /**
     * DtaStapel rows with a row count of 1000.
     */
    public final static B3MessageQryResponse qryStapelResp = new B3MessageQryResponse(DtaStapel.class, 1000);
    
    // Abiverfahren
    
    public static final B3MessageGetRequest getAbiStammReq = new B3MessageGetRequest(DtaAbiStammPKey.class);
    
    /**
     * Returns only the data class DtaAbiStammData, while putAbiStammResp returns the combined
     * DtaAbiStamm.
     */
    public static final B3MessageGetResponse getAbiStammResp = new B3MessageGetResponse(DtaAbiStammData.class);
    
    public static final B3MessagePutRequest putAbiStammReq = new B3MessagePutRequest(DtaAbiStammPKey.class, DtaAbiStammData.class);
    
    public static final B3MessagePutResponse putAbiStammResp = new B3MessagePutResponse(DtaAbiStamm.class);
    
    /**
     * Lists Abi records per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryAbiStammReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryAbiStammResp = new B3MessageQryResponse(DtaAbiStamm.class, 1000);
    
    /**
     * Filters by DtaAbiStammPKey, like qryInvAbiReq and qryGangReq.
     */
    public final static B3MessageQryRequest qryAbiStatusReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    
    /**
     * Takes a whole DtaInv record as its key and is answered by getAbiKeyResp with a
     * DtaAbiStammPKey, so a row shaped like those of qryInvResp maps to the key getAbiStammReq
     * takes.
     */
    public final static B3MessageGetRequest getAbiKeyReq = new B3MessageGetRequest(DtaInv.class);
    
    public final static B3MessageGetResponse getAbiKeyResp = new B3MessageGetResponse(DtaAbiStammPKey.class);
    
    public static final B3MessageGetRequest getAbiBereichReq = new B3MessageGetRequest(DtaAbiBereichPKey.class);
    
    /**
     * Data-only answer; putAbiBereichResp below returns the combined DtaAbiBereich instead.
     */
    public static final B3MessageGetResponse getAbiBereichResp = new B3MessageGetResponse(DtaAbiBereichData.class);
    
    public static final B3MessagePutRequest putAbiBereichReq = new B3MessagePutRequest(DtaAbiBereichPKey.class, DtaAbiBereichData.class);
    
    /**
     * Combined DtaAbiBereich answer, the same pattern as putAbiStammResp.
     */
    public static final B3MessagePutResponse putAbiBereichResp = new B3MessagePutResponse(DtaAbiBereich.class);
    
    /**
     * Lists the Bereich rows of one Abi through a DtaAbiStammPKey filter.
     */
    public final static B3MessageQryRequest qryAbiBereichReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    
    public final static B3MessageQryResponse qryAbiBereichResp = new B3MessageQryResponse(DtaAbiBereich.class, 1000);
    
    // Gänge --------------------------------------------------------------------
    
    public static final B3MessageGetRequest getGangReq = new B3MessageGetRequest(DtaGangPKey.class);
    
    /**
     * Answer for getGangReq, holding the DtaGangData part only.
     */
    public static final B3MessageGetResponse getGangResp = new B3MessageGetResponse(DtaGangData.class);
    
    /**
     * Takes a DtaZaehlListePKey and is answered through getGangInvNumResp with a DtaInvPKey, the
     * key class of getInvReq.
     */
    public final static B3MessageGetRequest getGangInvNumReq = new B3MessageGetRequest(DtaZaehlListePKey.class);
    
    public final static B3MessageGetResponse getGangInvNumResp = new B3MessageGetResponse(DtaInvPKey.class);
    
    /**
     * Get response whose payload class is DtaGangChkSum.
     */
    public final static B3MessageGetResponse getGangChkSumResp = new B3MessageGetResponse(DtaGangChkSum.class);
    
    public static final B3MessagePutRequest putGangReq = new B3MessagePutRequest(DtaGangPKey.class, DtaGangData.class);
    
    /**
     * The put answer is the combined DtaGang, the same row class that qryGangResp lists.
     */
    public static final B3MessagePutResponse putGangResp = new B3MessagePutResponse(DtaGang.class);
    
    /**
     * Lists Gang rows per Abi through a DtaAbiStammPKey filter.
     */
    public final static B3MessageQryRequest qryGangReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    
    public final static B3MessageQryResponse qryGangResp = new B3MessageQryResponse(DtaGang.class, 1000);
    
    // Gängeverwaltung --------------------------------------------------------------
    
    public final static B3MessageQryRequest qryResIDReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    /**
     * DtaResID rows; their key class DtaResIDPKey is the filter class of qryGangByIdReq.
     */
    public final static B3MessageQryResponse qryResIDResp = new B3MessageQryResponse(DtaResID.class, 1000);
    
    /**
     * Filter class DtaResIDPKey, matching the rows returned by qryResIDResp.
     */
    public final static B3MessageQryRequest qryGangByIdReq = new B3MessageQryRequest(DtaResIDPKey.class);
    
    /**
     * Filters by the secondary key DtaGangSKey01 and is answered with keys only.
     */
    public final static B3MessageQryRequest qryGangByRaumReq = new B3MessageQryRequest(DtaGangSKey01.class);
    
    /**
     * Rows are DtaGangPKey keys, not full DtaGang records; each matches the key class of
     * getGangReq and the filter class of qryRlstReq and qryZlstReq.
     */
    public final static B3MessageQryResponse qryGangByRaumResp = new B3MessageQryResponse(DtaGangPKey.class, 1000);
    
    // Raumliste --------------------------------------------------------------------
    
    public static final B3MessagePutRequest putRlstReq = new B3MessagePutRequest(DtaRaumListePKey.class, DtaRaumListeData.class);
    
    /**
     * The put answer repeats the DtaRaumListeData payload class.
     */
    public static final B3MessagePutResponse putRlstResp = new B3MessagePutResponse(DtaRaumListeData.class);
    
    /**
     * Lists room-list rows per Gang through a DtaGangPKey filter.
     */
    public final static B3MessageQryRequest qryRlstReq = new B3MessageQryRequest(DtaGangPKey.class);
    
    public final static B3MessageQryResponse qryRlstResp = new B3MessageQryResponse(DtaRaumListe.class, 1000);
    
    /**
     * A second selection path by DtaRaumListeSKey01; the response below has the same row class and
     * count as qryRlstResp but is its own instance.
     */
    public final static B3MessageQryRequest qryRlstSelectReq = new B3MessageQryRequest(DtaRaumListeSKey01.class);
    
    public final static B3MessageQryResponse qryRlstSelectResp = new B3MessageQryResponse(DtaRaumListe.class, 1000);
    
    // Zählliste
    
    public static final B3MessagePutRequest putZlstReq = new B3MessagePutRequest(DtaZaehlListePKey.class, DtaZaehlListeData.class);
    
    public static final B3MessagePutResponse putZlstResp = new B3MessagePutResponse(DtaZaehlListeData.class);
    
    /**
     * Lists counting-list rows per Gang through a DtaGangPKey filter.
     */
    public final static B3MessageQryRequest qryZlstReq = new B3MessageQryRequest(DtaGangPKey.class);
    
    /**
     * DtaZaehlListe rows with a row count of 1000.
     */
    public final static B3MessageQryResponse qryZlstResp = new B3MessageQryResponse(DtaZaehlListe.class, 1000);
    
    /**
     * Uses the whole DtaZaehlListe row class as its filter instead of a key class.
     */
    public final static B3MessageQryRequest qryZlstByFremdReq = new B3MessageQryRequest(DtaZaehlListe.class);
    
    // Ergebnisliste
    
    public static final B3MessagePutRequest putElstReq = new B3MessagePutRequest(DtaErgListePKey.class, DtaErgListeData.class);
    
    /**
     * The put answer repeats the DtaErgListeData payload class.
     */
    public static final B3MessagePutResponse putElstResp = new B3MessagePutResponse(DtaErgListeData.class);
    
    /**
     * Filters by DtaErgListeSKey01, the same class that qryHElstResp delivers as rows.
     */
    public final static B3MessageQryRequest qryElstReq = new B3MessageQryRequest(DtaErgListeSKey01.class);
    
    public final static B3MessageQryResponse qryElstResp = new B3MessageQryResponse(DtaErgListe.class, 1000);
    
    // History der Ergebnislisten für ein Abi
    
    public final static B3MessageQryRequest qryHElstReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    
    /**
     * Rows are DtaErgListeSKey01 values, each of the filter class qryElstReq takes, so one history
     * row can drive one result-list query.
     */
    public final static B3MessageQryResponse qryHElstResp = new B3MessageQryResponse(DtaErgListeSKey01.class, 1000);
    
    // Zählungsstatus --------------------------------------------------------------
    
    public final static B3MessageQryRequest qryCountReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    /**
     * Built with a row count of 1 and the false flag, the same three-argument form newQryResp
     * uses; DtaCountData is also the payload and answer class of putDeleteReq and putDeleteResp.
     */
    public final static B3MessageQryResponse qryCountResp = new B3MessageQryResponse(DtaCountData.class, 1, false);
    
    // Gebäude --------------------------------------------------------------------
    
    public static final B3MessageGetRequest getGebReq = new B3MessageGetRequest(DtaGebaeudePKey.class);
    
    /**
     * Answer for getGebReq, holding only the DtaGebaeudeData part.
     */
    public static final B3MessageGetResponse getGebResp = new B3MessageGetResponse(DtaGebaeudeData.class);
    
    public static final B3MessagePutRequest putGebReq = new B3MessagePutRequest(DtaGebaeudePKey.class, DtaGebaeudeData.class);
    
    public static final B3MessagePutResponse putGebResp = new B3MessagePutResponse(DtaGebaeudeData.class);
    
    /**
     * Lists buildings per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryGebReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryGebResp = new B3MessageQryResponse(DtaGebaeude.class, 1000);
    
    // Etagen -------------------------------------------------------------------
    
    public static final B3MessageGetRequest getEtaReq = new B3MessageGetRequest(DtaEtagePKey.class);
    
    public static final B3MessageGetResponse getEtaResp = new B3MessageGetResponse(DtaEtageData.class);
    
    public static final B3MessagePutRequest putEtaReq = new B3MessagePutRequest(DtaEtagePKey.class, DtaEtageData.class);
    
    public static final B3MessagePutResponse putEtaResp = new B3MessagePutResponse(DtaEtageData.class);
    
    /**
     * Lists floors per building through a DtaGebaeudePKey filter; with qryGebReq and qryRauReq the
     * filters form the chain Mandant, Gebaeude, Etage, Raum.
     */
    public final static B3MessageQryRequest qryEtaReq = new B3MessageQryRequest(DtaGebaeudePKey.class);
    
    public final static B3MessageQryResponse qryEtaResp = new B3MessageQryResponse(DtaEtage.class, 1000);
    
    // Räume ----------------------------------------------------------------------------
    
    public static final B3MessageGetRequest getRauReq = new B3MessageGetRequest(DtaRaumPKey.class);
    
    /**
     * Answer for getRauReq, holding only the DtaRaumData part.
     */
    public static final B3MessageGetResponse getRauResp = new B3MessageGetResponse(DtaRaumData.class);
    
    public static final B3MessagePutRequest putRauReq = new B3MessagePutRequest(DtaRaumPKey.class, DtaRaumData.class);
    
    public static final B3MessagePutResponse putRauResp = new B3MessagePutResponse(DtaRaumData.class);
    
    /**
     * Lists rooms per floor through a DtaEtagePKey filter.
     */
    public final static B3MessageQryRequest qryRauReq = new B3MessageQryRequest(DtaEtagePKey.class);
    
    public final static B3MessageQryResponse qryRauResp = new B3MessageQryResponse(DtaRaum.class, 1000);
    
    // Freies Feld ----------------------------------------------------------------
    
    public static final B3MessageGetRequest getFreeItemReq = new B3MessageGetRequest(DtaFreeItemPKey.class);
    
    /**
     * Answer for getFreeItemReq with the DtaFreeItemData part.
     */
    public static final B3MessageGetResponse getFreeItemResp = new B3MessageGetResponse(DtaFreeItemData.class);
    
    public static final B3MessagePutRequest putFreeItemReq = new B3MessagePutRequest(DtaFreeItemPKey.class, DtaFreeItemData.class);
    
    public static final B3MessagePutResponse putFreeItemResp = new B3MessagePutResponse(DtaFreeItemData.class);
    
    /**
     * Lists free items per DtaUTypePKey, the same filter class as qryInvNumReq.
     */
    public final static B3MessageQryRequest qryFreeItemReq = new B3MessageQryRequest(DtaUTypePKey.class);
    
    public final static B3MessageQryResponse qryFreeItemResp = new B3MessageQryResponse(DtaFreeItem.class, 1000);
    
    /**
     * A second query on free items, filtered by their own key DtaFreeItemPKey instead of by
     * DtaUTypePKey.
     */
    public final static B3MessageQryRequest qryFreeItemReqS = new B3MessageQryRequest(DtaFreeItemPKey.class);
    
    /**
     * Same key class as getFreeItemReq but answered with DtaFreeItemErwData, so one key class has
     * two Get response payloads.
     */
    public static final B3MessageGetRequest getFreeItemErwReq = new B3MessageGetRequest(DtaFreeItemPKey.class);
    
    public static final B3MessageGetResponse getFreeItemErwResp = new B3MessageGetResponse(DtaFreeItemErwData.class);
    
    /**
     * Puts the DtaFreeItemErwData part under the same DtaFreeItemPKey as putFreeItemReq.
     */
    public static final B3MessagePutRequest putFreeItemErwReq = new B3MessagePutRequest(DtaFreeItemPKey.class, DtaFreeItemErwData.class);
    
    public static final B3MessagePutResponse putFreeItemErwResp = new B3MessagePutResponse(DtaFreeItemErwData.class);
    
    // Gerätetyp ------------------------------------------------------------------
    
    public static final B3MessageGetRequest getHTypeReq = new B3MessageGetRequest(DtaHTypePKey.class);
    
    /**
     * Answer for getHTypeReq, holding only the DtaHTypeData part.
     */
    public static final B3MessageGetResponse getHTypeResp = new B3MessageGetResponse(DtaHTypeData.class);
    
    public static final B3MessagePutRequest putHTypeReq = new B3MessagePutRequest(DtaHTypePKey.class, DtaHTypeData.class);
    
    public static final B3MessagePutResponse putHTypeResp = new B3MessagePutResponse(DtaHTypeData.class);
    
    /**
     * Lists HType rows per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryHTypeReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryHTypeResp = new B3MessageQryResponse(DtaHType.class, 1000);
    
    // Gerätenummernformate ------------------------------------------------------
    
    public static final B3MessageGetRequest getUTypeReq = new B3MessageGetRequest(DtaUTypePKey.class);
    
    public static final B3MessageGetResponse getUTypeResp = new B3MessageGetResponse(DtaUTypeData.class);
    
    public static final B3MessagePutRequest putUTypeReq = new B3MessagePutRequest(DtaUTypePKey.class, DtaUTypeData.class);
    
    public static final B3MessagePutResponse putUTypeResp = new B3MessagePutResponse(DtaUTypeData.class);
    
    /**
     * Lists UType rows per DtaHTypePKey, so UType entries sit below HType entries in the filter
     * chain.
     */
    public final static B3MessageQryRequest qryUTypeReq = new B3MessageQryRequest(DtaHTypePKey.class);
    
    public final static B3MessageQryResponse qryUTypeResp = new B3MessageQryResponse(DtaUType.class, 1000);
    
    // Mengeneinheiten --------------------------------------------------------------
    
    public static final B3MessageGetRequest getMenReq = new B3MessageGetRequest(DtaMengenEinheitPKey.class);
    
    /**
     * Answer for getMenReq, holding only the DtaMengenEinheitData part.
     */
    public static final B3MessageGetResponse getMenResp = new B3MessageGetResponse(DtaMengenEinheitData.class);
    
    public static final B3MessagePutRequest putMenReq = new B3MessagePutRequest(DtaMengenEinheitPKey.class, DtaMengenEinheitData.class);
    
    public static final B3MessagePutResponse putMenResp = new B3MessagePutResponse(DtaMengenEinheitData.class);
    
    /**
     * Lists quantity units per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryMenReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryMenResp = new B3MessageQryResponse(DtaMengenEinheit.class, 1000);
    
    // Rubriken --------------------------------------------------------------
    
    public static final B3MessagePutRequest putRbkReq = new B3MessagePutRequest(DtaRubrikPKey.class, DtaRubrikData.class);
    
    /**
     * The put answer repeats the DtaRubrikData payload class.
     */
    public static final B3MessagePutResponse putRbkResp = new B3MessagePutResponse(DtaRubrikData.class);
    
    /**
     * Lists Rubrik rows per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryRbkReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryRbkResp = new B3MessageQryResponse(DtaRubrik.class, 1000);
    
    // Tabellen---------------------------------------------------------------
    
    public final static B3MessageQryRequest qryTabReq = new B3MessageQryRequest(DtaTabellenPKey.class);
    
    /**
     * DtaTabellen rows; the filter class of qryTabReq is DtaTabellenPKey, which also keys
     * putTabReq.
     */
    public final static B3MessageQryResponse qryTabResp = new B3MessageQryResponse(DtaTabellen.class, 1000);
    
    public final static B3MessagePutRequest putTabReq = new B3MessagePutRequest(DtaTabellenPKey.class, DtaTabellenData.class);
    
    /**
     * The put answer is the combined DtaTabellen, the same row class as qryTabResp.
     */
    public final static B3MessagePutResponse putTabResp = new B3MessagePutResponse(DtaTabellen.class);
    
    // Nutzer ----------------------------------------------------------------
    
    public final static B3MessageGetRequest getUsrReq = new B3MessageGetRequest(DtaUserPKey.class);
    
    /**
     * Returns the full DtaUser including its key, unlike the data-only answers of most other Get
     * pairs here.
     */
    public final static B3MessageGetResponse getUsrResp = new B3MessageGetResponse(DtaUser.class);
    
    public final static B3MessagePutRequest putUsrReq = new B3MessagePutRequest(DtaUserPKey.class, DtaUserData.class);
    
    /**
     * Also answers with the combined DtaUser class.
     */
    public final static B3MessagePutResponse putUsrResp = new B3MessagePutResponse(DtaUser.class);
    
    /**
     * Lists users by the secondary key DtaUserSKey01.
     */
    public final static B3MessageQryRequest qryUsrReq = new B3MessageQryRequest(DtaUserSKey01.class);
    
    public final static B3MessageQryResponse qryUsrResp = new B3MessageQryResponse(DtaUser.class, 1000);
    
    /**
     * Looks a user up by the secondary key DtaUserSKey02.
     */
    public static final B3MessageGetRequest getLoginReq = new B3MessageGetRequest(DtaUserSKey02.class);
    
    /**
     * Answered with the same DtaUser class as getUsrResp, as its own instance.
     */
    public static final B3MessageGetResponse getLoginResp = new B3MessageGetResponse(DtaUser.class);
    
    // Logincode
    
    public static final B3MessageGetRequest getLoginInvReq = new B3MessageGetRequest(DtaLoginCode.class);
    
    /**
     * The request payload is a DtaLoginCode and the answer is wrapped in a DtaLoginCodeContainer.
     */
    public static final B3MessageGetResponse getLoginInvResp = new B3MessageGetResponse(DtaLoginCodeContainer.class);
    
    // Mandanten ------------------------------------------------------------
    
    public static final B3MessageGetRequest getManReq = new B3MessageGetRequest(DtaMandantPKey.class);
    
    /**
     * Answer for getManReq, holding only the DtaMandantData part.
     */
    public static final B3MessageGetResponse getManResp = new B3MessageGetResponse(DtaMandantData.class);
    
    public static final B3MessagePutRequest putManReq = new B3MessagePutRequest(DtaMandantPKey.class, DtaMandantData.class);
    
    public static final B3MessagePutResponse putManResp = new B3MessagePutResponse(DtaMandantData.class);
    
    /**
     * Lists Mandant rows by the secondary key DtaMandantSKey01.
     */
    public final static B3MessageQryRequest qryManReq = new B3MessageQryRequest(DtaMandantSKey01.class);
    
    public final static B3MessageQryResponse qryManResp = new B3MessageQryResponse(DtaMandant.class, 1000);
    
    /**
     * Another Mandant query, by the secondary key DtaMandantSKey02.
     */
    public final static B3MessageQryRequest qryHaushaltReq = new B3MessageQryRequest(DtaMandantSKey02.class);
    
    /**
     * A put whose key class is DtaCopyMandant and whose payload is the generic B3DataGroupItem.
     */
    public final static B3MessagePutRequest cpyManReq = new B3MessagePutRequest(DtaCopyMandant.class, B3DataGroupItem.class);
    
    // Client-Daten --------------------------------------------------------------
    
    public static final B3MessagePutRequest putMclReq = new B3MessagePutRequest(DtaMeldeClientConfigPKey.class, DtaMeldeClientConfigData.class);
    
    /**
     * The put answer is the combined DtaMeldeClientConfig, while getMclResp returns only the data
     * part.
     */
    public static final B3MessagePutResponse putMclResp = new B3MessagePutResponse(DtaMeldeClientConfig.class);
    
    public static final B3MessageGetRequest getMclReq = new B3MessageGetRequest(DtaMeldeClientConfigPKey.class);
    
    /**
     * Data-only answer for getMclReq.
     */
    public static final B3MessageGetResponse getMclResp = new B3MessageGetResponse(DtaMeldeClientConfigData.class);
    
    // Thread-Abgleich ---------------------------------------------------
    
    public static final B3MessagePutResponse putThreadStepResp = new B3MessagePutResponse(DtaThreadStepData.class);
    
    /**
     * Filters by DtaUTypePKey, the same filter class as qryInvNumReq and qryFreeItemReq.
     */
    public static final B3MessageQryRequest qryMusReq = new B3MessageQryRequest(DtaUTypePKey.class);
    
    // Historiendateien --------------------------------------------------------------------
    
    public static final B3MessageQryRequest qryHisReq = new B3MessageQryRequest(DtaHisSKey01.class);
    
    /**
     * DtaHis rows with a row count of 1000.
     */
    public static final B3MessageQryResponse qryHisResp = new B3MessageQryResponse(DtaHis.class, 1000);
    
    /**
     * Stores DtaHisData under a DtaHisPKey, the same class qryHisDetailReq filters by.
     */
    public static final B3MessagePutRequest putHisReq = new B3MessagePutRequest(DtaHisPKey.class, DtaHisData.class);
    
    public static final B3MessagePutResponse putHisResp = new B3MessagePutResponse(DtaHisData.class);
    
    /**
     * Same filter class DtaHisSKey01 as qryHisReq, as a separate instance.
     */
    public final static B3MessageQryRequest qryHisDetailWhereReq = new B3MessageQryRequest(DtaHisSKey01.class);
    
    /**
     * Lists detail rows of one history entry through its DtaHisPKey.
     */
    public final static B3MessageQryRequest qryHisDetailReq = new B3MessageQryRequest(DtaHisPKey.class);
    
    /**
     * DtaHisDetail rows with a row count of 1000.
     */
    public final static B3MessageQryResponse qryHisDetailResp = new B3MessageQryResponse(DtaHisDetail.class, 1000);
    
    /**
     * Puts DtaHisDetailData under a DtaHisDetailPKey.
     */
    public static final B3MessagePutRequest putHisDetailReq = new B3MessagePutRequest(DtaHisDetailPKey.class, DtaHisDetailData.class);
    
    public static final B3MessagePutResponse putHisDetailResp = new B3MessagePutResponse(DtaHisDetailData.class);
    
    // Organisationsbereiche ------------------------------------------------------------
    
    public static final B3MessageGetRequest getOrgReq = new B3MessageGetRequest(DtaOrgEinheitPKey.class);
    
    /**
     * Answer for getOrgReq, holding only the DtaOrgEinheitData part.
     */
    public static final B3MessageGetResponse getOrgResp = new B3MessageGetResponse(DtaOrgEinheitData.class);
    
    public static final B3MessagePutRequest putOrgReq = new B3MessagePutRequest(DtaOrgEinheitPKey.class, DtaOrgEinheitData.class);
    
    public static final B3MessagePutResponse putOrgResp = new B3MessagePutResponse(DtaOrgEinheitData.class);
    
    /**
     * Lists organisation units per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryOrgReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryOrgResp = new B3MessageQryResponse(DtaOrgEinheit.class, 1000);
    
    // Etikettentyp --------------------------------------------------------------------------------
    
    public static final B3MessagePutRequest putEttReq = new B3MessagePutRequest(DtaEtiTypPKey.class, DtaEtiTypData.class);
    
    /**
     * The put answer repeats the DtaEtiTypData payload class.
     */
    public static final B3MessagePutResponse putEttResp = new B3MessagePutResponse(DtaEtiTypData.class);
    
    /**
     * Lists label types per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryEttReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryEttResp = new B3MessageQryResponse(DtaEtiTyp.class, 1000);
    
    // Etikettendruck-Layout --------------------------------------------------
    
    public static final B3MessagePutRequest putEtlReq = new B3MessagePutRequest(DtaEtiLayPKey.class, DtaEtiLayData.class);
    
    /**
     * The put answer is the combined DtaEtiLay, the row class of qryEtlResp.
     */
    public static final B3MessagePutResponse putEtlResp = new B3MessagePutResponse(DtaEtiLay.class);
    
    /**
     * Lists layouts per DtaEtiTypPKey; with qryEtpReq the filters form the chain EtiTyp, EtiLay,
     * EtiPos.
     */
    public final static B3MessageQryRequest qryEtlReq = new B3MessageQryRequest(DtaEtiTypPKey.class);
    
    public final static B3MessageQryResponse qryEtlResp = new B3MessageQryResponse(DtaEtiLay.class, 1000);
    
    // Etikettenpositionen ----------------------------------------------------
    
    public static final B3MessagePutRequest putEtpReq = new B3MessagePutRequest(DtaEtiPosPKey.class, DtaEtiPosData.class);
    
    public static final B3MessagePutResponse putEtpResp = new B3MessagePutResponse(DtaEtiPosData.class);
    
    /**
     * Lists label positions per DtaEtiLayPKey.
     */
    public final static B3MessageQryRequest qryEtpReq = new B3MessageQryRequest(DtaEtiLayPKey.class);
    
    public final static B3MessageQryResponse qryEtpResp = new B3MessageQryResponse(DtaEtiPos.class, 1000);
    
    // Org-Bereiche --------------------------------------------------------------
    
    public static final B3MessageGetRequest getBereichReq = new B3MessageGetRequest(DtaBereichPKey.class);
    
    /**
     * Answer for getBereichReq, holding only the DtaBereichData part.
     */
    public static final B3MessageGetResponse getBereichResp = new B3MessageGetResponse(DtaBereichData.class);
    
    public static final B3MessagePutRequest putBereichReq = new B3MessagePutRequest(DtaBereichPKey.class, DtaBereichData.class);
    
    public static final B3MessagePutResponse putBereichResp = new B3MessagePutResponse(DtaBereichData.class);
    
    /**
     * Lists Bereich rows per DtaOrgEinheitPKey, one level below organisation units.
     */
    public final static B3MessageQryRequest qryBereichReq = new B3MessageQryRequest(DtaOrgEinheitPKey.class);
    
    public final static B3MessageQryResponse qryBereichResp = new B3MessageQryResponse(DtaBereich.class, 1000);
    
    // Layoutdefinition --------------------------------------------------------------------------
    
    public static final B3MessageGetRequest getLayoutDefReq = new B3MessageGetRequest(DtaLayoutDefPKey.class);
    
    /**
     * Answer for getLayoutDefReq, holding only the DtaLayoutDefData part.
     */
    public static final B3MessageGetResponse getLayoutDefResp = new B3MessageGetResponse(DtaLayoutDefData.class);
    
    public static final B3MessagePutRequest putLayoutDefReq = new B3MessagePutRequest(DtaLayoutDefPKey.class, DtaLayoutDefData.class);
    
    /**
     * The put answer is the combined DtaLayoutDef, the row class of qryLayoutDefResp.
     */
    public static final B3MessagePutResponse putLayoutDefResp = new B3MessagePutResponse(DtaLayoutDef.class);
    
    /**
     * Lists layout definitions per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryLayoutDefReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryLayoutDefResp = new B3MessageQryResponse(DtaLayoutDef.class, 1000);
    
    // DB-Connectors --------------------------------------------------------------------------------
    
    public static final B3MessageGetRequest getConnectionReq = new B3MessageGetRequest(DtaConnectionPKey.class);
    
    /**
     * Answer for getConnectionReq, holding only the DtaConnectionData part.
     */
    public static final B3MessageGetResponse getConnectionResp = new B3MessageGetResponse(DtaConnectionData.class);
    
    public static final B3MessagePutRequest putConnectionReq = new B3MessagePutRequest(DtaConnectionPKey.class, DtaConnectionData.class);
    
    public static final B3MessagePutResponse putConnectionResp = new B3MessagePutResponse(DtaConnectionData.class);
    
    /**
     * Lists connections by the secondary key DtaConnectionSKey01.
     */
    public final static B3MessageQryRequest qryConnectionReq = new B3MessageQryRequest(DtaConnectionSKey01.class);
    
    public final static B3MessageQryResponse qryConnectionResp = new B3MessageQryResponse(DtaConnection.class, 1000);
    
    // Berechtigungen --------------------------------------------------------------
    
    public static final B3MessageGetRequest getPermReq = new B3MessageGetRequest(DtaPermPKey.class);
    
    /**
     * Answer for getPermReq, holding only the DtaPermData part.
     */
    public static final B3MessageGetResponse getPermResp = new B3MessageGetResponse(DtaPermData.class);
    
    /**
     * The third argument 1000 is the maximum row count that newPutReq reads back through
     * getMaxZeilen, the largest explicit put maximum in this class.
     */
    public static final B3MessagePutRequest putPermReq = new B3MessagePutRequest(DtaPermPKey.class, DtaPermData.class, 1000);
    
    public static final B3MessagePutResponse putPermResp = new B3MessagePutResponse(DtaPermData.class);
    
    /**
     * Lists permissions per user through a DtaUserPKey filter.
     */
    public final static B3MessageQryRequest qryPermReq = new B3MessageQryRequest(DtaUserPKey.class);
    
    public final static B3MessageQryResponse qryPermResp = new B3MessageQryResponse(DtaPerm.class, 1000);
    
    // Anlagentabellen
    
    public static final B3MessageGetRequest getAnlTabReq = new B3MessageGetRequest(DtaAnlTabPKey.class);
    
    /**
     * Answer for getAnlTabReq, holding only the DtaAnlTabData part.
     */
    public static final B3MessageGetResponse getAnlTabResp = new B3MessageGetResponse(DtaAnlTabData.class);
    
    public static final B3MessagePutRequest putAnlTabReq = new B3MessagePutRequest(DtaAnlTabPKey.class, DtaAnlTabData.class);
    
    public static final B3MessagePutResponse putAnlTabResp = new B3MessagePutResponse(DtaAnlTabData.class);
    
    /**
     * Lists DtaAnlTab rows per Mandant through a DtaMandantPKey filter.
     */
    public final static B3MessageQryRequest qryAnlTabReq = new B3MessageQryRequest(DtaMandantPKey.class);
    
    public final static B3MessageQryResponse qryAnlTabResp = new B3MessageQryResponse(DtaAnlTab.class, 1000);
    
    // Anlagenfelder
    
    public static final B3MessageGetRequest getAnlTabFieldsReq = new B3MessageGetRequest(DtaAnlTabFieldPKey.class);
    
    /**
     * Answer for getAnlTabFieldsReq, holding only the DtaAnlTabFieldData part.
     */
    public static final B3MessageGetResponse getAnlTabFieldsResp = new B3MessageGetResponse(DtaAnlTabFieldData.class);
    
    public static final B3MessagePutRequest putAnlTabFieldsReq = new B3MessagePutRequest(DtaAnlTabFieldPKey.class, DtaAnlTabFieldData.class);
    
    /**
     * The put answer is the combined DtaAnlTabField, the row class of qryAnlTabFieldsResp.
     */
    public static final B3MessagePutResponse putAnlTabFieldsResp = new B3MessagePutResponse(DtaAnlTabField.class);
    
    /**
     * Lists the fields of one table through a DtaAnlTabPKey filter.
     */
    public final static B3MessageQryRequest qryAnlTabFieldsReq = new B3MessageQryRequest(DtaAnlTabPKey.class);
    
    public final static B3MessageQryResponse qryAnlTabFieldsResp = new B3MessageQryResponse(DtaAnlTabField.class, 1000);
    
    /**
     * Same key class as getAnlTabFieldsReq but answered with DtaAnlTabFieldExtData.
     */
    public static final B3MessageGetRequest getAnlTabFieldsErwReq = new B3MessageGetRequest(DtaAnlTabFieldPKey.class);
    
    public static final B3MessageGetResponse getAnlTabFieldsErwResp = new B3MessageGetResponse(DtaAnlTabFieldExtData.class);
    
    /**
     * Puts the DtaAnlTabFieldExtData part under the same DtaAnlTabFieldPKey as putAnlTabFieldsReq.
     */
    public static final B3MessagePutRequest putAnlTabFieldsErwReq = new B3MessagePutRequest(DtaAnlTabFieldPKey.class, DtaAnlTabFieldExtData.class);
    
    public static final B3MessagePutResponse putAnlTabFieldsErwResp = new B3MessagePutResponse(DtaAnlTabFieldExtData.class);
    
    // Purge Data
    public final static B3MessagePutRequest putDeleteReq = new B3MessagePutRequest(DtaMandantPKey.class, DtaCountData.class);
    
    /**
     * The answer has the DtaCountData class, the same as the payload of putDeleteReq and the rows
     * of qryCountResp.
     */
    public final static B3MessagePutResponse putDeleteResp = new B3MessagePutResponse(DtaCountData.class);
    
    // Anlagen
    
    public final static B3MessageQryRequest qryAnlReq = new B3MessageQryRequest(DtaReqContainer.class);
    
    /**
     * Rows are the generic B3DataGroupItem with a row count of 40, the smallest count here apart
     * from the single row of qryCountResp.
     */
    public final static B3MessageQryResponse qryAnlResp = new B3MessageQryResponse(B3DataGroupItem.class, 40);
    
    // Für combo boxen
    public final static B3MessageQryRequest qryAnlComboReq = new B3MessageQryRequest(DtaComboBoxSKey.class);
    
    /**
     * DtaComboBox rows for the DtaComboBoxSKey filter above, with a row count of 1000.
     */
    public final static B3MessageQryResponse qryAnlComboResp = new B3MessageQryResponse(DtaComboBox.class, 1000);
    
    /**
     * Get keyed by the same DtaReqContainer class that qryAnlReq uses as its filter.
     */
    public final static B3MessageGetRequest getAnlReq = new B3MessageGetRequest(DtaReqContainer.class);
    
    /**
     * Answers with the generic B3DataGroupItem, the row class of qryAnlResp.
     */
    public final static B3MessageGetResponse getAnlResp = new B3MessageGetResponse(B3DataGroupItem.class);
    
    /**
     * A put keyed by DtaReqContainer with a generic B3DataGroupItem payload.
     */
    public final static B3MessagePutRequest putAnlReq = new B3MessagePutRequest(DtaReqContainer.class, B3DataGroupItem.class);
    
    public final static B3MessagePutResponse putAnlResp = new B3MessagePutResponse(B3DataGroupItem.class);
    
    // Server-Metadaten
    public final static B3MessageGetRequest getMetaReq = new B3MessageGetRequest(DtaServerMetaData.class);
    
    /**
     * Request and answer both use DtaServerMetaData as their class.
     */
    public final static B3MessageGetResponse getMetaResp = new B3MessageGetResponse(DtaServerMetaData.class);
    
    // Für support package
    
    public static final B3MessageGetRequest getSupportPackageReq = new B3MessageGetRequest(DtaSupportPackage.class);
    
    /**
     * Request and answer both use DtaSupportPackage as their class.
     */
    public static final B3MessageGetResponse getSupportPackageResp = new B3MessageGetResponse(DtaSupportPackage.class);
    
    /**
     * A put answer of the DtaSupportPackage class.
     */
    public static final B3MessagePutResponse putSupportPackageResp = new B3MessagePutResponse(DtaSupportPackage.class);
    
    /**
     * Upload put: the key class is DtaSupportPackage and the payload is DtaSupportFileData.
     */
    public final static B3MessagePutRequest putSupportPackageUploadReq = new B3MessagePutRequest(DtaSupportPackage.class, DtaSupportFileData.class);
    /**
     * The upload is answered with the generic B3DataGroupItem.
     */
    public final static B3MessagePutResponse putSupportPackageUploadResp = new B3MessagePutResponse(B3DataGroupItem.class);
    
    /**
     * Lists support packages through a DtaSupportPackageRequest filter.
     */
    public static final B3MessageQryRequest qrySupportPackagesReq = new B3MessageQryRequest(DtaSupportPackageRequest.class);
    
    /**
     * DtaSupportPackage rows with a row count of 1000.
     */
    public final static B3MessageQryResponse qrySupportPackagesResp = new B3MessageQryResponse(DtaSupportPackage.class, 1000);
    
    // Bewegungen
    
    public final static B3MessageGetRequest getBewKReq = new B3MessageGetRequest(DtaBewegungenPKey.class);
    
    /**
     * Answers with the whole DtaBewegungen record for a DtaBewegungenPKey.
     */
    public final static B3MessageGetResponse getBewKResp = new B3MessageGetResponse(DtaBewegungen.class);
    
    /**
     * The key class is the whole DtaBewegungen record and the payload is a generic
     * B3DataGroupItem.
     */
    public final static B3MessagePutRequest putBewReq = new B3MessagePutRequest(DtaBewegungen.class, B3DataGroupItem.class);
    
    /**
     * Answers with the dedicated DtaBewegungenPutResponse class.
     */
    public final static B3MessagePutResponse putBewResp = new B3MessagePutResponse(DtaBewegungenPutResponse.class);
    
    /**
     * Filters by a generic B3DataGroupItem instead of a key class.
     */
    public static final B3MessageQryRequest qryBewReq = new B3MessageQryRequest(B3DataGroupItem.class);
    
    public final static B3MessageQryResponse qryBewResp = new B3MessageQryResponse(B3DataGroupItem.class, 1000);
    
    /**
     * Same filter class DtaInvSKey01 as qryInvReq, but its rows in qryBewExpResp are generic
     * B3DataGroupItem values.
     */
    public final static B3MessageQryRequest qryBewExpReq = new B3MessageQryRequest(DtaInvSKey01.class);
    
    public final static B3MessageQryResponse qryBewExpResp = new B3MessageQryResponse(B3DataGroupItem.class, 1000);
    
    // Für support package
    
    public static final B3MessagePutRequest putSupPackageReq = new B3MessagePutRequest(DtaSupportPackage.class, DtaMandantPKey.class);
    
    /**
     * Same answer class as putSupportPackageResp, built as a separate instance.
     */
    public static final B3MessagePutResponse putSupPackageResp = new B3MessagePutResponse(DtaSupportPackage.class);
    
    /**
     * Lists support packages through a generic B3DataGroupItem filter, unlike
     * qrySupportPackagesReq.
     */
    public final static B3MessageQryRequest qrySupPackagesReq = new B3MessageQryRequest(B3DataGroupItem.class);
    
    /**
     * Same row class and count as qrySupportPackagesResp, as a separate instance.
     */
    public final static B3MessageQryResponse qrySupPackagesResp = new B3MessageQryResponse(DtaSupportPackage.class, 1000);
    
    // DownloadSuppFiles
    
    public final static B3MessageGetRequest getDownloadSuppReq = new B3MessageGetRequest(DtaDownloadSuppRequest.class);
    
    /**
     * Answers a DtaDownloadSuppRequest with a DtaDownloadSuppResponse.
     */
    public final static B3MessageGetResponse getDownloadSuppResp = new B3MessageGetResponse(DtaDownloadSuppResponse.class);
    
    // Dateien
    public final static B3MessageGetRequest getFileReq = new B3MessageGetRequest(DtaFileRequest.class);
    
    /**
     * Answers a DtaFileRequest with a DtaFileResponse.
     */
    public final static B3MessageGetResponse getFileResp = new B3MessageGetResponse(DtaFileResponse.class);
    
    // Cache-Version
    public final static B3MessageGetRequest getCacheVersionReq = new B3MessageGetRequest(DtaMandantPKey.class);
    /**
     * Answers a DtaMandantPKey request with a generic B3DataGroupItem.
     */
    public final static B3MessageGetResponse getCacheVersionResp = new B3MessageGetResponse(B3DataGroupItem.class);

    // Journal
    public final static B3MessageQryRequest qryJournalReq = new B3MessageQryRequest(DtaJournalSKey01.class);
    /**
     * DtaJournal rows for the DtaJournalSKey01 filter.
     */
    public final static B3MessageQryResponse qryJournalResp = new B3MessageQryResponse(DtaJournal.class, 1000);
    /**
     * Lists the details of one journal entry through its DtaJournalPKey.
     */
    public final static B3MessageQryRequest qryJournalDetailReq = new B3MessageQryRequest(DtaJournalPKey.class);
    /**
     * DtaJournalDetail rows with a row count of 1000.
     */
    public final static B3MessageQryResponse qryJournalDetailResp = new B3MessageQryResponse(DtaJournalDetail.class, 1000);

    /**
     * A query filtered by DtaMandantPKey, like many other Mandant-level lists here.
     */
    public final static B3MessageQryRequest qryBulkReq = new B3MessageQryRequest(DtaMandantPKey.class);

    // Inventurstatistik
    public final static B3MessageQryRequest qryInvStatistikReq = new B3MessageQryRequest(DtaInvStatistikPKey.class);
    /**
     * Declared as a B3MessageQryResponse, so newQryResp, not newGetResp, is the factory that can
     * copy it; its row class DtaInvStatistik pairs it with qryInvStatistikReq.
     */
    public final static B3MessageQryResponse getInvStatistikResp = new B3MessageQryResponse(DtaInvStatistik.class, 1000);

    // Prüfe Inventur auf Konsistenz
    public final static B3MessageGetRequest getInvCheckReq = new B3MessageGetRequest(DtaAbiStammPKey.class);
    /**
     * Answers a DtaAbiStammPKey request with a generic B3DataGroupItem.
     */
    public final static B3MessageGetResponse getInvCheckResp = new B3MessageGetResponse(B3DataGroupItem.class);

    /** ---------------------------------------------------------------------
     * Selektieren von Fotos
     */
    public final static B3MessageQryRequest qryFotoAbiReq = new B3MessageQryRequest(DtaAbiStammPKey.class);
    /**
     * Selects photos per Mandant; qryFotoAbiReq above narrows the selection by DtaAbiStammPKey.
     */
    public final static B3MessageQryRequest qryFotoReq = new B3MessageQryRequest(DtaMandantPKey.class);
    /**
     * Rows are DtaInvFotoPKey keys, the key class of putFotoReq, with a row count of 100.
     */
    public final static B3MessageQryResponse qryFotoResp = new B3MessageQryResponse(DtaInvFotoPKey.class, 100);

    /** ---------------------------------------------------------------------
     * Get-/Put-Foto-Messages
     */
    public final static B3MessageGetRequest getFotoReq = new B3MessageGetRequest(DtaInvFotoGetReq.class);
    /**
     * DtaInvFotoGetResp is also the answer class of getFotoTmpResp.
     */
    public final static B3MessageGetResponse getFotoResp = new B3MessageGetResponse(DtaInvFotoGetResp.class);
    /**
     * Keyed by DtaInvFotoPKey, the row class qryFotoResp returns, with a DtaInvFotoPutReq payload.
     */
    public final static B3MessagePutRequest putFotoReq = new B3MessagePutRequest(DtaInvFotoPKey.class, DtaInvFotoPutReq.class);
    /**
     * DtaInvFotoPutResp is also the answer class of putFotoTmpResp.
     */
    public final static B3MessagePutResponse putFotoResp = new B3MessagePutResponse(DtaInvFotoPutResp.class);

    /**
     * Selektieren von gängen
     */
    public final static B3MessageQryRequest qryFotoTmpReq = new B3MessageQryRequest(DtaGangPKey.class);
    /**
     * Rows are DtaZaehlListePKey keys, the key class of putFotoTmpReq and getInvTmpReq, with a row
     * count of 100.
     */
    public final static B3MessageQryResponse qryFotoTmpResp = new B3MessageQryResponse(DtaZaehlListePKey.class, 100);

    /** ---------------------------------------------------------------------
     * Get-/Put-Foto-Messages für temp
     */
    public final static B3MessageGetRequest getFotoTmpReq = new B3MessageGetRequest(DtaInvFotoTmpGetReq.class);
    /**
     * Same answer class as getFotoResp, as a separate instance.
     */
    public final static B3MessageGetResponse getFotoTmpResp = new B3MessageGetResponse(DtaInvFotoGetResp.class);
    /**
     * Keyed by DtaZaehlListePKey with a DtaInvFotoTmpPutReq payload.
     */
    public final static B3MessagePutRequest putFotoTmpReq = new B3MessagePutRequest(DtaZaehlListePKey.class, DtaInvFotoTmpPutReq.class);
    public final static B3MessagePutResponse putFotoTmpResp = new B3MessagePutResponse(DtaInvFotoPutResp.class);

    /**
     * Builds a new query request from the runtime class of template.sKey and adds each listener to
     * it in the order given. Only the class is read from the template. template.sKey must not be
     * null, or getClass throws a NullPointerException; an empty listener list adds nothing.
     * Example: newQryReq(qryInvReq, a, b), with sKey holding a DtaInvSKey01, gives a request built
     * with DtaInvSKey01, then calls addMessageListener(a) and addMessageListener(b).
     */
    public static B3MessageQryRequest newQryReq(B3MessageQryRequest template, B3MessageListener... listenerList) {
        // getClass returns the runtime class, so if sKey holds a subclass instance, the copy is
        // built with that subclass and not with a declared class.
        B3MessageQryRequest req = new B3MessageQryRequest(template.sKey.getClass());
        // Listeners go onto the new request only, so the shared static template gains no listener
        // from this call.
        for (B3MessageListener l : listenerList) {
            req.addMessageListener(l);
        }
        return req;
    }

    /**
     * Takes the row class from the first row and the row count from zeile.length, and always
     * passes false as the third argument, the same form qryCountResp uses. getZeile(0) must return
     * a non-null row, or getClass throws a NullPointerException. Example: for qryInvResp with a
     * zeile array of length 100 holding DtaInv rows, the copy equals new
     * B3MessageQryResponse(DtaInv.class, 100, false).
     */
    public static B3MessageQryResponse newQryResp(B3MessageQryResponse template) {
        return new B3MessageQryResponse(template.getZeile(0).getClass(), template.zeile.length, false);
    }

    /**
     * Same pattern as newQryReq, but reads the runtime class of template.pKey, which must not be
     * null. Example: newGetReq(getUsrReq, l), with pKey holding a DtaUserPKey, gives a fresh
     * DtaUserPKey-keyed request with listener l added.
     */
    public static B3MessageGetRequest newGetReq(B3MessageGetRequest template, B3MessageListener... listenerList) {
        B3MessageGetRequest req = new B3MessageGetRequest(template.pKey.getClass());
        for (B3MessageListener l : listenerList) {
            req.addMessageListener(l);
        }
        return req;
    }

    /**
     * Copies only the runtime class of template.data, which must not be null. Unlike the request
     * factories, it takes no listener parameter.
     */
    public static B3MessageGetResponse newGetResp(B3MessageGetResponse template) {
        return new B3MessageGetResponse(template.data.getClass());
    }

    /**
     * Rebuilds a put request from the runtime classes of the template's first key row and first
     * data row, its getMaxZeilen value and a false flag. Both row 0 entries must not be null.
     * Example: for putInvReq, if getMaxZeilen returns the 100 it was built with, the copy is
     * constructed as (DtaInvPKey, DtaInvData, 100, false).
     */
    public static B3MessagePutRequest newPutReq(B3MessagePutRequest template, B3MessageListener... listenerList) {
        B3MessagePutRequest req = new B3MessagePutRequest(
                template.getPKeyZeile(0).getClass(),
                template.getDataZeile(0).getClass(),
                template.getMaxZeilen(),
                false);
        // The copy's count is set to 1 whatever the template's count holds, before any listener is
        // attached.
        req.count.setContent(1);
        // Listeners are added after the count is set, in the order given.
        for (B3MessageListener l : listenerList) {
            req.addMessageListener(l);
        }
        return req;
    }

    /**
     * Same approach as newGetResp: only the runtime class of template.data is used, and it must
     * not be null.
     */
    public static B3MessagePutResponse newPutResp(B3MessagePutResponse template) {
        return new B3MessagePutResponse(template.data.getClass());
    }
    
}
